/*
 * Renders each row of a conversation cursor as an incoming or outgoing message bubble and handles
 * the taps, long presses and voice playback on those rows. newView tags each row with a
 * ViewHolder; bindView sends sticker rows to bindSimpleView and fills the rest itself, using
 * bindMediaContent for images, video, voice clips and contact cards. A long press runs
 * CopyListener, which stores the message in the copy fields and opens the options dialog;
 * onItemClick then acts on those fields. One MediaPlayer and static fields such as address,
 * playingMessageId and playingTimeText are shared by all rows, so every bind and tap overwrites
 * the same state.
 */
package ph.privivex.nce.messages.adapters;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadAddContactMaterialBottomSheet;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.customviews.OptimizedImageButton;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.FullScreenViewActivity;
import ph.privivex.nce.messages.MessageModel;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.mms.VoiceBubbleDialogFragment;
import ph.privivex.nce.messages.stickers.Sticker;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class ThreadAdapter extends CursorAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Countdown value in milliseconds for the clip being played. A tap on a voice row sets it to
     * the clip's full duration, and each one-second tick of progressRunnable subtracts 1000 before
     * the value is shown as minutes and seconds.
     */
    private static int durationMs;
    /**
     * Chooses the stream for the next startAudio call: true plays on STREAM_MUSIC and false on
     * STREAM_VOICE_CALL. The speaker buttons in bindMediaContent flip it after resumePlayback has
     * moved a running clip. While no headset is connected, the speaker icon is drawn from it. It
     * is static, so the choice carries over to every row.
     */
    public static boolean useMusicStream = true;
    /**
     * Captions gathered by collectMessagePaths, one per collected path and in the same order. The
     * full-screen openers pass this list as the caption extra and clear it after starting the
     * activity. Nothing else empties it, so a caller that skips the clear lets the next call
     * append to old entries.
     */
    static ArrayList<String> captions = new ArrayList<>();
    /**
     * Message id of the voice clip whose countdown is running, or the empty string when there is
     * none. bindAudioPlayer compares each row against it to choose between the playing and the
     * idle background, and every stop path resets it to the empty string.
     */
    static String playingMessageId = "";
    /**
     * Last countdown text of the running clip. bindMediaContent shows it instead of the caption on
     * the row whose id equals playingMessageId, so a row that scrolls out and back keeps its
     * countdown.
     */
    static String playingTimeText = "";
    /**
     * Address of the most recently bound row. bindView and bindSimpleView overwrite it on every
     * bind. postFailedMessage, collectMessagePaths, the delete branch and Send Again read it, so
     * they see the value left by the latest bind.
     */
    static String address = "";
    /**
     * File handed to the last startAudio call. resumePlayback reopens it when a speaker button
     * switches streams.
     */
    private File currentFile;
    /**
     * Views of the info dialog, found in createDialogs. The Message Info branch of onItemClick
     * writes the file size into sizeLabel and the status text into sentLabel. sizeValueView and
     * sentValueView receive fixed resource strings, so the names do not say which view holds which
     * value.
     */
    private TextView sizeLabel;
    private TextView sentLabel;
    private TextView senderView;
    private TextView dateView;
    private TextView typeView;
    private TextView sizeValueView;
    private TextView sentValueView;
    private TextView directionView;
    private TextView dateLabelView;
    private TextView headerView;
    private Button infoCloseButton;
    /**
     * Display text of the row being bound. bindView computes it from the caption cache or from the
     * body and passes it straight to bindMediaContent, so it only has meaning during one bindView
     * call.
     */
    private CharSequence captionText;
    /**
     * Background of a play button that is not playing. The click handlers in bindAudioPlayer
     * compare button.getBackground() to this object by reference to decide between starting and
     * stopping. Buttons must therefore be given exactly this instance or playingBackground, never
     * copies.
     */
    Drawable idleBackground;
    private Drawable playingBackground;
    /**
     * Speaker icons: onIcon when useMusicStream is true, offIcon when it is false, and lockedIcon
     * whenever a headset is connected.
     */
    private Drawable onIcon;
    private Drawable offIcon;
    private Drawable lockedIcon;
    /**
     * Cursor most recently given to changeCursor. getItem and startVideoDownload reposition it
     * directly.
     */
    Cursor cursor;
    /**
     * Ids of the messages picked while selectionMode is on. Taps on text and images add or remove
     * the tapped id, and setSelectionDrawable reads the list for each checkbox. The voice handlers
     * refuse to start a clip whose id is in it.
     */
    private ArrayList<String> selectedMessages;
    private LayoutInflater inflater;
    /**
     * Holds column 8 of the row being bound. bindView and bindSimpleView read it back as the
     * status that picks the status label and the bubble. Each CopyListener receives it as its
     * status, which later becomes copyStatus.
     */
    private int simSlot;
    /**
     * Countdown task for the running clip and the handler that reposts it every 1000 ms. A new tap
     * removes the previous callbacks before building a replacement, so only one countdown ticks at
     * a time.
     */
    Runnable progressRunnable;
    Handler progressHandler;
    private MessagesManager messagesManager;
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    /**
     * Options shown in the current long-press dialog. CopyListener replaces it on every long
     * press, and onItemClick reads the chosen label from its items list by position.
     */
    private ListviewOptionAdapter optionAdapter;
    EventBus eventBus;
    /**
     * True while the list is in multi-select mode. In that mode taps toggle selection, checkboxes
     * show, retry buttons hide and long presses open no menu.
     */
    public boolean selectionMode;
    /**
     * Set by playVideo when an external player is launched and cleared by startAudio.
     */
    public boolean videoPlaying;
    /**
     * Set by CopyListener when a long press starts. TouchListener swallows the following ACTION_UP
     * and clears it.
     */
    public boolean contextMenuOpen;
    /**
     * Single player shared by all voice rows. startAudio resets and reuses it, and resumePlayback
     * releases it and stores a new one in its place. Code must therefore read this field each time
     * rather than keep its own reference.
     */
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    /**
     * Holders of outgoing video rows being sent, keyed by the third underscore-separated part of
     * the message uuid. bindView registers a holder while the status is 64, and the outgoing
     * cancel button removes it.
     */
    Map<String, ViewHolder> holdersByUuid;
    int[] positionCache;
    private Dialog optionsDialog;
    private Dialog infoDialog;
    private Button optionsCloseButton;
    private TextView dialogTitle;
    private TextView dialogSubtitle;
    private ListView optionList;
    private ImageButton playButton;
    /**
     * Snapshot of the last long-pressed message. CopyListener.onLongClick writes all of these
     * before showing the options dialog, and onItemClick reads them afterwards. copyIsSticker
     * receives the listener's mediaKind and copyStatus its status, which is column 8. copyFlags
     * receives its threadId argument and copySubId its flags argument.
     */
    private int copyIsMms;
    private int copyIsSticker;
    private int copyStatus;
    private int copyMessageType;
    private int copyFlags;
    private int copySubId;
    private String copyMessageId;
    private String copyMessageBody;
    private long copyDate;
    /**
     * Conversation view hosting the list. It supplies sendMessageWithDefaults, the thread's group
     * data, the compose box, the recipients field and the sticker bar. Every method that reads it
     * requires it to be set before rows are bound or clicked.
     */
    SMSDetailsView detailsView;

    /**
     * Starts with no context and no cursor; rows appear only after changeCursor supplies a cursor.
     */
    protected ThreadAdapter() {
        super(null, null);
    }

    /**
     * Plays a voice clip through the shared MediaPlayer and arms its completion handler. It first
     * lets the SIP service prepare for media. While the call screen is active or a call resume is
     * pending, it shows a snackbar and does not play. Otherwise it records the button and file for
     * resumePlayback and stopPlayback, requests transient audio focus and plays the file with
     * synchronous preparation. Callers set playingMessageId and the playing background themselves,
     * and the completion listener undoes both.
     */
    private void startAudio(File file, ImageButton button) {
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().prepareMediaPlayback();
            SipManager.getInstance().getHalfPriceService().setMediaMode();
        }
        if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
            this.videoPlaying = false;
            HalfPriceAndroidClientActivity.getInstance().onPause();
            HalfPriceAndroidClientActivity.getInstance().onResume();
            this.playButton = button;
            this.currentFile = file;
            // Uses the SIP service's AudioManager when that service exists, and otherwise asks the
            // application context for the audio system service.
            AudioManager manager = SipManager.getInstance() != null
                    && SipManager.getInstance().getHalfPriceService() != null
                    ? SipManager.getInstance().getHalfPriceService().getAudioManager()
                    : (AudioManager) VoopeeApplication.getAppContext().getSystemService("audio");
            // The clip plays only when the SIP service exists and grants transient focus. Without the
            // service, the system AudioManager is fetched but nothing is played.
            if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null
                    && manager.requestAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener,
                    SipManager.getInstance().getHalfPriceService().audioRouteType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                try {
                    // The single player may still be running another row's clip. It is stopped so
                    // that two clips never overlap.
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                    // reset returns the player to its idle state, the only state in which
                    // setDataSource is accepted. This step is therefore needed whether or not
                    // anything was playing.
                    this.mediaPlayer.reset();
                    this.mediaPlayer.setDataSource(file.getPath());
                    if (useMusicStream) {
                        // The stream type has to be set before prepare().
                        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    } else {
                        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                    // prepare runs synchronously on the calling thread, which is the UI thread for
                    // taps. A missing or unreadable file raises IOException, which is printed and
                    // leaves the clip unplayed.
                    this.mediaPlayer.prepare();
                    this.mediaPlayer.start();
                    final ImageButton finishedButton = button;
                    // The completion listener is attached after start. It restores the audio mode,
                    // tells the service that playback stopped and resets the tapped button.
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                                SipManager.getInstance().getHalfPriceService().restoreAudioMode();
                                SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped();
                            }
                            // finishedButton is the button captured for this clip, so the row that
                            // started it is reset even if playButton has moved to another row
                            // since.
                            finishedButton.setBackgroundDrawable(ThreadAdapter.this.idleBackground);
                            finishedButton.setKeepScreenOn(false);
                            ThreadAdapter.playingMessageId = "";
                            ThreadAdapter.playingTimeText = "";
                            // playingTimeText is cleared before the refresh, so the rebind shows
                            // the caption again instead of the countdown.
                            ThreadAdapter.this.notifyDataSetChanged();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Reached while the call screen is active or a call resume is pending. Only a snackbar
            // with a resource string is shown, and the player is not touched.
            SnackBarManager.show(button, 2131624771);
            boolean inCall = CallScreenActivity.isActive;
        }
    }

    /**
     * Resends a failed message through the details view after clearing the thread's notification.
     * When the uuid has at least three underscore parts, matches a stored group message and is not
     * a broadcast, the send runs on a new thread with the message id and the method returns.
     * Otherwise it sends on the caller's thread. The retry buttons and Send Again already call it
     * from worker threads.
     */
    void postFailedMessage(final String messageId, final String body, final boolean isSticker, final String path,
            final String timer, String uuid, final String url, int threadId, int flags) {
        new StringBuilder("onClickResendButton body::").append(body).append(" path_if_mms::").append(path)
                .append(" msgId::").append(messageId).append(" uuid::").append(uuid);
        // Reallocates positionCache to the current row count, or sets it to null when no cursor is
        // set.
        this.positionCache = this.cursor == null ? null : new int[this.getCount()];
        boolean group = this.detailsView.messageThread.isGroup;
        // The notification is keyed by the group id for a group thread and by the last bound
        // address otherwise.
        SmsMmsUtils.cancelNotification(group ? this.detailsView.messageThread.groupId : address, group);
        // Only a uuid with at least three underscore-separated parts is checked. The third part is
        // matched against uuids of group messages, with single quotes doubled so it stays inside
        // the SQL literal.
        if (uuid != null && !uuid.equals("") && uuid.contains("_") && uuid.split("_").length > 2) {
            NCEMessageServiceImpl.getInstance();
            // A non-empty body returned by queryColumn counts as a match. The query runs against
            // the database on the caller's thread.
            if (!NCEMessageServiceImpl.queryColumn(new String[]{"body"},
                    "group_id IS NOT NULL AND uuid LIKE '%" + uuid.split("_")[2].replace("'", "''") + "%'", null, null).equals("")
                    && !uuid.contains("BROADCAST")) {
                // group messages are resent on their own thread
                new Thread() {
                    @Override
                    public void run() {
                        // The group resend passes messageId, not the uuid, as the id argument.
                        ThreadAdapter.this.detailsView.sendMessageWithDefaults(body, ThreadAdapter.address, isSticker,
                                path, timer, url, messageId, false, "");
                    }
                }.start();
                return;
            }
        }
        // The id argument is the uuid whenever it contains an underscore, even when it is too
        // short for the group check above. For example "a_b" is passed as is, while a null or
        // empty uuid falls back to messageId.
        this.detailsView.sendMessageWithDefaults(body, address, isSticker, path, timer, url,
                uuid != null && !uuid.equals("") && uuid.contains("_") ? uuid : messageId, false, "");
    }

    /**
     * Reads the global group-mode flag from Common rather than anything stored in this adapter.
     */
    private static boolean isGroupThread() {
        return Common.getInstance().isGroupMode();
    }

    /**
     * Builds a MessageModel from fixed column positions of the shared cursor: 0 id, 2 address, 3
     * body, 4 date, 7 type, 12 group id, 8 status, 15 path, 17 uuid and 16 flag. It returns null
     * when the position cannot be reached and leaves the cursor at that position. bindView reads
     * columns 16 and 17 with getInt and names them flags and threadId.
     */
    @Override
    public Object getItem(int position) {
        MessageModel message = null;
        if (cursor.moveToPosition(position)) {
            long id = cursor.getLong(0);
            String address = cursor.getString(2);
            String body = cursor.getString(3);
            long date = cursor.getLong(4);
            int type = cursor.getInt(7);
            String groupId = cursor.getString(12);
            int status = cursor.getInt(8);
            String path = cursor.getString(15);
            String uuid = cursor.getString(17);
            String flag = cursor.getString(16);

            message = new MessageModel(id, address, body, date, type, groupId, status, path, uuid, flag);
        }
        return message;
    }

    /**
     * Builds the options and info dialogs once; bindView and a long press call this lazily when
     * the options dialog is still null. Both dialogs are 268 dp wide and wrap_content high.
     */
    public final void createDialogs() {
        // The dialogs are built on the main activity instance and its dialog theme, not on
        // mContext, so this must run while that activity exists.
        this.optionsDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
        this.optionsDialog.setContentView(2131427491);
        this.optionsDialog.setCanceledOnTouchOutside(true);
        this.dialogTitle = (TextView) this.optionsDialog.findViewById(2131296828);
        this.dialogSubtitle = (TextView) this.optionsDialog.findViewById(2131296826);
        this.optionList = (ListView) this.optionsDialog.findViewById(2131296829);
        this.optionsCloseButton = (Button) this.optionsDialog.findViewById(2131296523);
        // The close buttons of both dialogs are found under the same view id. onClick matches that
        // id and dismisses both dialogs.
        this.optionsCloseButton.setOnClickListener(this);
        // Row taps in the options list go to onItemClick, which acts on the copy fields set by the
        // long press that opened the dialog.
        this.optionList.setOnItemClickListener(this);
        this.infoDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
        this.infoDialog.setContentView(2131427520);
        this.infoDialog.setCanceledOnTouchOutside(true);
        this.senderView = (TextView) this.infoDialog.findViewById(2131297616);
        this.typeView = (TextView) this.infoDialog.findViewById(2131297617);
        this.sizeLabel = (TextView) this.infoDialog.findViewById(2131297610);
        this.dateView = (TextView) this.infoDialog.findViewById(2131297614);
        this.sentLabel = (TextView) this.infoDialog.findViewById(2131297612);
        this.infoCloseButton = (Button) this.infoDialog.findViewById(2131296523);
        this.infoCloseButton.setOnClickListener(this);
        this.directionView = (TextView) this.infoDialog.findViewById(2131297609);
        this.headerView = (TextView) this.infoDialog.findViewById(2131297618);
        this.sizeValueView = (TextView) this.infoDialog.findViewById(2131297611);
        this.dateLabelView = (TextView) this.infoDialog.findViewById(2131297615);
        this.sentValueView = (TextView) this.infoDialog.findViewById(2131297613);
        int dialogWidth = Utils.dpToPx(268);
        this.optionsDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adjust-pan keeps the dialog window's size when the soft keyboard opens.
        this.optionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.infoDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.infoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Inflates one row and tags it with a ViewHolder that holds every view bindView and
     * bindSimpleView touch. The inflater is created lazily from the main activity. If that
     * activity is not available, the method returns null, and bindView, which checks for a null
     * view, binds nothing.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (this.inflater == null && HalfPriceAndroidClientActivity.getInstance() != null) {
            this.inflater = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance());
        }
        if (this.inflater == null) {
            return null;
        }
        View v = this.inflater.inflate(2131427529, parent, false);
        // The ViewHolder constructor is positional: each findViewById result lands in the field at
        // the same place in its parameter list. Adding or moving a view means editing both lists
        // in step.
        v.setTag(new ViewHolder((TextView) v.findViewById(2131298175), (ImageView) v.findViewById(2131297036), (ImageView) v.findViewById(2131297118), (TextView) v.findViewById(2131298171), (ImageView) v.findViewById(2131297037), (ImageView) v.findViewById(2131297119), (TextView) v.findViewById(2131298172), (TextView) v.findViewById(2131298173), (LinearLayout) v.findViewById(2131297908), (TextView) v.findViewById(2131298174), (Button) v.findViewById(2131296612), (Button) v.findViewById(2131296613), (LinearLayout) v.findViewById(2131297910), v.findViewById(2131297599), v.findViewById(2131297600), (ImageButton) v.findViewById(2131297592), (ImageButton) v.findViewById(2131297593), (TextView) v.findViewById(2131297601), (TextView) v.findViewById(2131297602), (ImageButton) v.findViewById(2131297604), (ImageButton) v.findViewById(2131297605), (CheckBox) v.findViewById(2131297473), (CheckBox) v.findViewById(2131297915), (LinearLayout) v.findViewById(2131297597), (LinearLayout) v.findViewById(2131297598), (LinearLayout) v.findViewById(2131297595), (LinearLayout) v.findViewById(2131297596), (ProgressBar) v.findViewById(2131297756), (ProgressBar) v.findViewById(2131297757), (OptimizedImageButton) v.findViewById(2131297015), (OptimizedImageButton) v.findViewById(2131297016), (ImageView) v.findViewById(2131297114), (ImageView) v.findViewById(2131297115), (TextView) v.findViewById(2131298331), (TextView) v.findViewById(2131298332), (TextView) v.findViewById(2131298351), (TextView) v.findViewById(2131298352), (LinearLayout) v.findViewById(2131297409), (LinearLayout) v.findViewById(2131297410), (LinearLayout) v.findViewById(2131298510), (LinearLayout) v.findViewById(2131296428), (LinearLayout) v.findViewById(2131298007), (LinearLayout) v.findViewById(2131298012), (ImageView) v.findViewById(2131298010), (TextView) v.findViewById(2131298008), (ImageView) v.findViewById(2131298011), (TextView) v.findViewById(2131298009)));
        return v;
    }

    /**
     * Binds one non-sticker row; sticker rows leave early through bindSimpleView. Values are read
     * from the cursor, and the caption is taken from MessagesCache or built by EmoticonParser.
     * Fresh click and long-press listeners that capture this row's values are attached. The row is
     * then drawn as incoming when its type is 1 and as outgoing for every other type. The outgoing
     * branch also picks the status label, bubble background and retry button from the column-8
     * status. Rows are recycled, so every widget either side could have shown is reset here.
     */
    @Override
    public void bindView(final View v, Context context, Cursor cursor) {
        // Nothing is bound when newView could not inflate the view or when the cursor has been
        // closed.
        if (v == null || (cursor != null && cursor.isClosed()))
            return;
        String rawBody = cursor.getString(3);
        // The dialogs are created on the first bind, so every later long press finds them built.
        if (this.optionsDialog == null) {
            this.createDialogs();
        }
        // The sticker test runs on the raw body before it is defaulted to the empty string.
        // isSticker checks a null body as the empty string.
        if (isSticker(rawBody)) {
            this.bindSimpleView(v, cursor);
            return;
        }
        final ViewHolder holder = (ViewHolder) v.getTag();
        final String messageId = cursor.getString(0);
        // Columns 17 and 16 are read as integers and passed unchanged to postFailedMessage and to
        // every CopyListener.
        final int threadId = cursor.getInt(17);
        final int flags = cursor.getInt(16);
        // Overwrites the shared static address with this row's value.
        ThreadAdapter.address = cursor.getString(2);
        final int messageType = cursor.getInt(7);

        final String body;
        // A null body becomes the empty string, so the contains and getJsonValue calls below never
        // receive null.
        if (cursor.getString(3) == null) {
            body = "";
        } else {
            body = cursor.getString(3);
        }
        final int isMms = cursor.getInt(14);

        final String imgTimer;
        // The timer is "0" when the body has no quoted timer key. The full-screen openers pass it
        // as the timer extra.
        if (body.contains("\"timer\"")) {
            imgTimer = SmsMmsUtils.getJsonValue(body, "timer");
        } else {
            imgTimer = "0";
        }

        // On a list of 30 or more rows that was not loaded natively, the first row gets 35 dp of
        // top padding and every other row gets 5 dp. Both branches set the padding because a
        // recycled view keeps whatever its last row had. For example, position 0 of a 29-row list
        // gets 5 dp.
        if (cursor.getPosition() == 0 && !this.detailsView.isNativeLoad && this.getCount() >= 30) {
            holder.timeText.setPadding(Utils.dpToPx(5), Utils.dpToPx(35), Utils.dpToPx(5), Utils.dpToPx(5));
        } else {
            holder.timeText.setPadding(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
        }
        this.simSlot = cursor.getInt(8);
        String chargeType = cursor.getString(12);
        long date = cursor.getLong(4);
        // The uuid is read by column name, unlike the positional reads above.
        final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

        // A hidden progress bar also hides its cancel button and text, so a recycled view does not
        // show controls left from a download on another row.
        if (holder.incomingProgress.getVisibility() == View.GONE) {
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
        }
        if (holder.outgoingProgress.getVisibility() == View.GONE) {
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
        }
        // Video info and download layouts start hidden. bindMediaContent shows them again for
        // video rows that need them.
        holder.incomingVideoInfo.setVisibility(View.GONE);
        holder.outgoingVideoInfo.setVisibility(View.GONE);
        holder.incomingDownloadLayout.setVisibility(View.GONE);
        holder.outgoingDownloadLayout.setVisibility(View.GONE);
        // A missing charge type becomes the empty string for the charge-type comparisons below.
        if (chargeType == null) {
            chargeType = "";
        }
        final String sTime = Utils.formatTime(date, true);
        // Both text views start at a maximum width of 150 dp. The MMS and non-MMS branches below
        // set the width again.
        holder.outgoingText.setLinksClickable(true);
        holder.incomingText.setLinksClickable(true);
        holder.outgoingText.setMaxWidth(Utils.dpToPx(150));
        holder.incomingText.setMaxWidth(Utils.dpToPx(150));
        // The size index comes from the messaging setting; the array holds sp values.
        holder.outgoingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.mContext.getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getFontSizeIndex()]);
        holder.incomingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.mContext.getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getFontSizeIndex()]);
        holder.incomingText.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
        holder.outgoingText.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
        if ("".equals(NullChecker.valueOrDefault(messageId, ""))) {
            holder.incomingBubble.setVisibility(View.GONE);
            holder.outgoingBubble.setVisibility(View.GONE);
            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
        }

        new StringBuilder().append(isMms);
        // Captions are cached under the address followed by the message id, with no separator. For
        // example, address 555 and id 12 give the key 55512.
        String cacheKey = ThreadAdapter.address + messageId;
        // MMS rows cap both text views at 150 dp and take their text from the caption field of the
        // JSON body.
        if (isMms == 1) {
            holder.incomingText.setMaxWidth(Utils.dpToPx(150));
            holder.outgoingText.setMaxWidth(Utils.dpToPx(150));
            if (isMms == 1) {
                // On a cache miss the caption is parsed for emoticons and cached, except that a
                // caption equal to Constants.labelH becomes empty. While SMSDetailsView.isSending
                // is set, the raw caption is used and not cached, so a later bind parses it.
                if (MessagesCache.getInstance().captionCache.get(cacheKey) == null) {
                    if (!SmsMmsUtils.getJsonValue(body, "caption").equals(Constants.labelH)) {
                        if (!SMSDetailsView.isSending) {
                            this.captionText = Utils.toDisplayText(EmoticonParser.parse(SmsMmsUtils.getJsonValue(body, "caption"), VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getFontSizeIndex()]));
                            MessagesCache.getInstance().captionCache.put(cacheKey, this.captionText);
                        } else {
                            this.captionText = SmsMmsUtils.getJsonValue(body, "caption");
                        }
                    } else {
                        this.captionText = "";
                    }
                } else {
                    // A cached caption is used as stored, and a null entry falls back to the empty
                    // string.
                    this.captionText = MessagesCache.getInstance().captionCache.get(cacheKey) == null ? "" : MessagesCache.getInstance().captionCache.get(cacheKey);
                }
            } else if (MessagesCache.getInstance().captionCache.get(cacheKey) == null) {
                if (!SMSDetailsView.isSending) {
                    this.captionText = Utils.toDisplayText(EmoticonParser.parse(body, VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getFontSizeIndex()]));
                    MessagesCache.getInstance().captionCache.put(cacheKey, this.captionText);
                } else {
                    this.captionText = body;
                }
            } else {
                this.captionText = MessagesCache.getInstance().captionCache.get(cacheKey);
            }
        } else {
            // Non-MMS rows may widen to 60 percent of the screen width and never shrink below 32
            // dp. On a screen 1080 pixels wide the maximum is 648 pixels.
            int width = (int) (VoopeeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels * 0.6);
            holder.incomingText.setMaxWidth(width);
            holder.outgoingText.setMaxWidth(width);
            holder.incomingText.setMinWidth(Utils.dpToPx(32));
            holder.outgoingText.setMinWidth(Utils.dpToPx(32));
            // Plain bodies follow the same cache rule as captions: parsed and cached unless a send
            // is in progress.
            if (MessagesCache.getInstance().captionCache.get(cacheKey) == null) {
                if (!SMSDetailsView.isSending) {
                    this.captionText = Utils.toDisplayText(EmoticonParser.parse(body, VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getFontSizeIndex()]));
                    MessagesCache.getInstance().captionCache.put(cacheKey, this.captionText);
                } else {
                    this.captionText = body;
                }
            } else {
                this.captionText = MessagesCache.getInstance().captionCache.get(cacheKey);
            }
            // Only the part before the first NUL character is displayed. For example, a body
            // hi\0extra shows hi.
            if (this.captionText.toString().contains("\0") && this.captionText.toString().split("\0")[0] != null) {
                this.captionText = this.captionText.toString().split("\0")[0];
            }
        }

        // LinkMovementMethod lets taps on the link spans set up below open their targets.
        holder.incomingText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.outgoingText.setMovementMethod(LinkMovementMethod.getInstance());
        // A caption equal to Constants.labelI is shown as empty, whatever the cache held.
        if (SmsMmsUtils.getJsonValue(body, "caption").equals(Constants.labelI)) {
            this.captionText = "";
        }

        // 7 is WEB_URLS | EMAIL_ADDRESSES | PHONE_NUMBERS (1 + 2 + 4).
        holder.incomingText.setAutoLinkMask(7);
        holder.outgoingText.setAutoLinkMask(7);

        // Both retry buttons start hidden. updateRetryButtons and the status branches show the
        // remote one for failed rows.
        holder.localRetryButton.setVisibility(View.GONE);
        holder.remoteRetryButton.setVisibility(View.GONE);

        // Resends this row on a named worker thread, and does nothing for an empty body. MMS rows
        // resend the caption, path, timer and url fields of the JSON body. Other rows resend the
        // whole body with no path. Both pass isSticker as false.
        holder.localRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(body))
                    return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isMms == 1) {
                            ThreadAdapter.this.postFailedMessage(messageId, SmsMmsUtils.getJsonValue(body, "caption"), false,
                                    SmsMmsUtils.getJsonValue(body, "path"), SmsMmsUtils.getJsonValue(body, "timer"), uuid,
                                    SmsMmsUtils.getJsonValue(body, "url"), threadId, flags);
                        } else {
                            ThreadAdapter.this.postFailedMessage(messageId, body, false, null, null, uuid, "", threadId, flags);
                        }
                    }
                }, "ResendFailedSmsLocalThread").start();
            }
        });

        // Behaves exactly like the local retry listener; only the worker thread's name differs.
        holder.remoteRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(body))
                    return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isMms == 1) {
                            ThreadAdapter.this.postFailedMessage(messageId, SmsMmsUtils.getJsonValue(body, "caption"), false,
                                    SmsMmsUtils.getJsonValue(body, "path"), SmsMmsUtils.getJsonValue(body, "timer"), uuid,
                                    SmsMmsUtils.getJsonValue(body, "url"), threadId, flags);
                        } else {
                            ThreadAdapter.this.postFailedMessage(messageId, body, false, null, null, uuid, "", threadId, flags);
                        }
                    }
                }, "ResendFailedSmsRemoteThread").start();
            }
        });

        // Hides the outgoing progress views and removes this row's entry from holdersByUuid, using
        // the third uuid part as the key just as bindView does, then refreshes the list.
        holder.outgoingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.outgoingProgress.setVisibility(View.GONE);
                holder.outgoingCancelButton.setVisibility(View.GONE);
                holder.outgoingProgressText.setVisibility(View.GONE);
                if (uuid != null && uuid.split("_").length > 2) {
                    ThreadAdapter.this.holdersByUuid.remove(uuid.split("_")[2]);
                }
                ThreadAdapter.this.notifyDataSetChanged();
            }
        });

        // The outgoing download and play icons both call startVideoDownload with incoming false.
        // That call plays a local video or starts fetching a remote one.
        holder.outgoingDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadAdapter.this.startVideoDownload(body, messageId, holder, false);
            }
        });

        holder.outgoingPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadAdapter.this.startVideoDownload(body, messageId, holder, false);
            }
        });

        // In selection mode a tap toggles this message's selection. Otherwise a video thumbnail
        // goes to startVideoDownload. Any other image opens FullScreenViewActivity with every MMS
        // body of the thread, the tapped path as position, and this row's id, body, timer and
        // type. collectMessagePaths runs inside the first putExtra and fills captions before the
        // caption extra reads it, so the two extras stay in step.
        holder.outgoingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ThreadAdapter.this.selectionMode) {
                    if (ThreadAdapter.this.selectedMessages.contains(messageId)) {
                        ThreadAdapter.this.selectedMessages.remove(messageId);
                    } else {
                        ThreadAdapter.this.selectedMessages.add(messageId);
                    }
                    ThreadAdapter.this.notifyDataSetChanged();
                } else if (SmsMmsUtils.isVideoThumbnail(body)) {
                    ThreadAdapter.this.startVideoDownload(body, messageId, holder, false);
                } else {
                    Intent intent = new Intent(view.getContext(), FullScreenViewActivity.class);
                    intent.putExtra("path", ThreadAdapter.collectMessagePaths());
                    intent.putExtra("position", SmsMmsUtils.getJsonValue(body, "path"));
                    intent.putExtra("caption", ThreadAdapter.captions);
                    intent.putExtra("msgId", messageId);
                    intent.putExtra("body", body);
                    intent.putExtra("timer", imgTimer);
                    intent.putExtra("messageType", messageType);
                    view.getContext().startActivity(intent);
                    // captions is cleared only after startActivity, so the next opener starts from
                    // an empty list.
                    ThreadAdapter.captions.clear();
                }
            }
        });

        // Outside selection mode this listener does nothing, and link taps are left to
        // LinkMovementMethod.
        holder.outgoingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ThreadAdapter.this.selectionMode) {
                    if (ThreadAdapter.this.selectedMessages.contains(messageId)) {
                        ThreadAdapter.this.selectedMessages.remove(messageId);
                    } else {
                        ThreadAdapter.this.selectedMessages.add(messageId);
                    }
                    ThreadAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // Unlike the outgoing cancel, this only hides the incoming progress views. holdersByUuid
        // and MessagesCache keep their entries.
        holder.incomingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.incomingProgress.setVisibility(View.GONE);
                holder.incomingCancelButton.setVisibility(View.GONE);
                holder.incomingProgressText.setVisibility(View.GONE);
                ThreadAdapter.this.notifyDataSetChanged();
            }
        });

        holder.incomingDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadAdapter.this.startVideoDownload(body, messageId, holder, true);
            }
        });

        holder.incomingPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadAdapter.this.startVideoDownload(body, messageId, holder, true);
            }
        });

        // A long press on a contact card opens the options menu like any other part of the bubble,
        // with mediaKind 0.
        holder.incomingContactCard.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
        holder.incomingContactCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system contact editor with the card's dn value filled in as the name.
                // With no app to handle the intent, the exception is printed and nothing else
                // happens.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, SmsMmsUtils.getJsonValue(body, "dn"));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same behavior as the incoming contact card.
        holder.outgoingContactCard.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
        holder.outgoingContactCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, SmsMmsUtils.getJsonValue(body, "dn"));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.incomingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ThreadAdapter.this.selectionMode) {
                    if (ThreadAdapter.this.selectedMessages.contains(messageId)) {
                        ThreadAdapter.this.selectedMessages.remove(messageId);
                    } else {
                        ThreadAdapter.this.selectedMessages.add(messageId);
                    }
                    ThreadAdapter.this.notifyDataSetChanged();
                } else if (SmsMmsUtils.isVideoThumbnail(body)) {
                    ThreadAdapter.this.startVideoDownload(body, messageId, holder, true);
                } else {
                    Intent intent = new Intent(view.getContext(), FullScreenViewActivity.class);
                    intent.putExtra("path", ThreadAdapter.collectMessagePaths());
                    intent.putExtra("position", SmsMmsUtils.getJsonValue(body, "path"));
                    intent.putExtra("caption", ThreadAdapter.captions);
                    intent.putExtra("msgId", messageId);
                    intent.putExtra("body", body);
                    intent.putExtra("timer", imgTimer);
                    intent.putExtra("messageType", messageType);
                    view.getContext().startActivity(intent);
                    ThreadAdapter.captions.clear();
                }
            }
        });

        holder.incomingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ThreadAdapter.this.selectionMode) {
                    if (ThreadAdapter.this.selectedMessages.contains(messageId)) {
                        ThreadAdapter.this.selectedMessages.remove(messageId);
                    } else {
                        ThreadAdapter.this.selectedMessages.add(messageId);
                    }
                    ThreadAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // 0 = text or other media, 1 = image or video, 2 = voice clip
        int mediaKind;
        // The media class comes from the media file name, and "_IMG" or "VID_" wins over "_VOX".
        // For example, a name containing _IMG gives 1 and one containing only _VOX gives 2. A
        // non-MMS row always gives 0. The value only picks the failure label for status 3.
        if (isMms == 1) {
            if (!SmsMmsUtils.getMediaFileName(body).contains("_IMG") && !SmsMmsUtils.getMediaFileName(body).contains("VID_")) {
                if (SmsMmsUtils.getMediaFileName(body).contains("_VOX")) {
                    mediaKind = 2;
                } else {
                    mediaKind = 0;
                }
            } else {
                mediaKind = 1;
            }
        } else {
            mediaKind = 0;
        }
        new StringBuilder("messageType :: ").append(messageType).append("body :: ").append(body);
        // Type 1 is drawn in the incoming bubble without a status line. Every other type is drawn
        // in the outgoing bubble with a status label.
        if (messageType == 1) {
            holder.senderText.setVisibility(View.GONE);
            holder.incomingBubble.setBackgroundResource(2131232378);
            applyGravity(isMms, holder);

            // Every tappable part of the bubble gets its own CopyListener carrying the same
            // snapshot, so a long press anywhere on it opens the same menu.
            holder.incomingImage.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingPlayIcon.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingDownloadIcon.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingVideoInfo.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingVideoInfo.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingText.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.incomingBubble.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));

            // TouchListener keeps the finger lift that ends a long press from also firing the
            // view's click.
            holder.incomingImage.setOnTouchListener(new TouchListener());
            holder.incomingPlayIcon.setOnTouchListener(new TouchListener());
            holder.incomingText.setOnTouchListener(new TouchListener());
            holder.incomingBubble.setVisibility(View.VISIBLE);
            holder.outgoingBubble.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.senderText.setVisibility(View.GONE);

            // bindMediaContent chooses between voice player, image or video, contact card and
            // text, using the caption computed above.
            this.bindMediaContent(holder, true, body, this.captionText, messageId, isMms, date, threadId, flags);

            // A path containing m4a shows the voicemail label. Otherwise the balance label appears
            // only when the uuid contains "balance".
            if (SmsMmsUtils.getJsonValue(body, "path").contains("m4a")) {
                holder.voicemailLabel.setVisibility(View.VISIBLE);
                new StringBuilder("revealing voicemail label, path::").append(SmsMmsUtils.getJsonValue(body, "path"));
            } else {
                holder.voicemailLabel.setVisibility(View.GONE);
                new StringBuilder("hiding voicemail label, path::").append(SmsMmsUtils.getJsonValue(body, "path"));
                if (uuid != null && uuid.contains("balance")) {
                    holder.balanceLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.balanceLabel.setVisibility(View.GONE);
                }
            }
            // In selection mode only the incoming checkbox is shown, drawn checked or unchecked
            // from selectedMessages.
            if (this.selectionMode) {
                holder.incomingCheckBox.setVisibility(View.VISIBLE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
                this.setSelectionDrawable(holder.incomingCheckBox, messageId);
            } else {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
            }
            // Outgoing progress views are hidden on incoming rows, so a recycled outgoing view
            // does not keep showing its upload progress.
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
            new StringBuilder("local body = ").append(body).append(", isVideo = ").append(SmsMmsUtils.isVideoThumbnail(body))
                    .append(", !isVideoDownloaded(body) = ").append(!SmsMmsUtils.isUrlNotHttp(body));
            if (SmsMmsUtils.isVideoThumbnail(body)) {
            }
        } else {
            // Outgoing rows start with the default outgoing bubble. The status branches below may
            // replace it with a failure or roaming background.
            holder.outgoingBubble.setBackgroundResource(2131232380);
            applyGravity(isMms, holder);

            holder.outgoingImage.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingPlayIcon.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingText.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingBubble.setOnLongClickListener(new CopyListener(body, isMms, messageId, 0, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingImage.setOnTouchListener(new TouchListener());
            holder.outgoingPlayIcon.setOnTouchListener(new TouchListener());
            holder.outgoingText.setOnTouchListener(new TouchListener());

            holder.voicemailLabel.setVisibility(View.GONE);
            holder.balanceLabel.setVisibility(View.GONE);
            holder.outgoingBubble.setVisibility(View.VISIBLE);
            holder.incomingBubble.setVisibility(View.GONE);

            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            holder.senderText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);

            // bindMediaContent runs before the status branches, so the status logic below can
            // override visibility that it set.
            this.bindMediaContent(holder, false, body, this.captionText, messageId, isMms, date, threadId, flags);

            // The status is the column-8 value stored in simSlot, and the thread address is the
            // one this bind just wrote to the static field.
            int status = this.simSlot;
            String threadAddress = ThreadAdapter.address;

            holder.incomingDownloadLayout.setVisibility(View.GONE);
            holder.outgoingDownloadLayout.setVisibility(View.GONE);

            holder.incomingVideoInfo.setVisibility(View.GONE);
            holder.outgoingVideoInfo.setVisibility(View.GONE);

            holder.incomingVideoInfo.setVisibility(View.GONE);
            holder.outgoingVideoInfo.setVisibility(View.GONE);

            new StringBuilder("notificationStatus! ").append(status).append(" | ").append(messageType);
            // In group mode the status only chooses between two looks. Statuses 128, 6 and 256 get
            // the failure bubble and, outside selection mode, the remote retry button. Any other
            // status gets the normal group bubble without retry. Status 64 on a video also
            // registers the holder in holdersByUuid under the third uuid part.
            if (Common.getInstance().isGroupMode()) {
                if (status != 128 && status != 6 && status != 256) {
                    if (status == 64) {
                        if (SmsMmsUtils.isVideoThumbnail(body)) {
                            this.holdersByUuid.put(uuid.split("_")[2], holder);
                        }
                        new StringBuilder("uuid threadAdapter::").append(uuid.split("_")[2]);
                    }
                    holder.outgoingBubble.setBackgroundResource(2131232386);
                    holder.localRetryButton.setVisibility(View.GONE);
                    holder.remoteRetryButton.setVisibility(View.GONE);
                } else {
                    holder.outgoingBubble.setBackgroundResource(2131232375);
                    this.updateRetryButtons(holder);
                }

                holder.senderText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
                // The status line shows the thread address only when that address is shorter than
                // three characters; otherwise the line is hidden.
                if (threadAddress.length() < 3) {
                    holder.statusText.setText(threadAddress);
                } else {
                    holder.statusText.setVisibility(View.GONE);
                }
                // The one-time reminder needs status 1, a charge type that isRoamingSms accepts,
                // and both first-use flags still true. markSmsLaunched then writes the launch flag
                // as false, so later binds skip the reminder.
                if (status == 1) {
                    new StringBuilder("isRemind :: ").append(isFirstTimeMsg());
                    if (isFirstTimeMsg() && isRoamingSms(chargeType) && isSmsFirstLaunch()) {
                        HalfPriceAndroidClientActivity.getInstance().showReminderPopUp(this.mContext.getString(2131624967), this.mContext.getString(2131624966), "IS_FIRST_TIME_MSG");
                        markSmsLaunched();
                    }
                }
            } else {
                // Outside group mode the bubble background depends on the charge type. Any type
                // isRoamingSms accepts gets the roaming background, while FreeSmsLocal, other
                // types and the empty string all get the default outgoing one.
                if (!"".equals(chargeType) && isRoamingSms(chargeType)) {
                    holder.outgoingBubble.setBackgroundResource(2131232382);
                    holder.senderText.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else if (!"".equals(chargeType) && "FreeSmsLocal".equals(chargeType)) {
                    holder.outgoingBubble.setBackgroundResource(2131232380);
                    holder.senderText.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else {
                    holder.outgoingBubble.setBackgroundResource(2131232380);
                    holder.senderText.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                }

                // Status 64 on a row whose type is not 5 shows the in-progress label. For a video
                // it also registers the holder and shows upload progress. getUploadProgress
                // returns the text, progress and max as strings. With no task or no size it can
                // parse, the text falls back to the caption-timeout string or "Connecting...".
                if (status == 64 && messageType != 5) {
                    if (SmsMmsUtils.isVideoThumbnail(body)) {
                        this.holdersByUuid.put(uuid.split("_")[2], holder);
                        new StringBuilder("uuid threadAdapter::").append(uuid.split("_")[2]);
                        TextView progressText = holder.outgoingProgressText;
                        ProgressBar progressBar = holder.outgoingProgress;
                        // getUploadProgress also writes to the task's own views and refreshes the
                        // list. The returned values are copied into this holder, which may be a
                        // different recycled view.
                        String[] info = this.getUploadProgress(uuid.split("_")[2]);
                        if (info != null) {
                            progressText.setText(info[0]);
                            progressBar.setProgress(Integer.valueOf(info[1]).intValue());
                            progressBar.setMax(Integer.valueOf(info[2]));
                        } else if (SmsMmsUtils.isCaptionTimeout(body)) {
                            progressText.setText(2131625423);
                        } else {
                            progressText.setText("Connecting...");
                        }
                        holder.statusText.setVisibility(View.GONE);
                        holder.senderText.setVisibility(View.GONE);
                    }
                    holder.statusText.setText(Constants.labelO);
                    holder.outgoingProgress.setIndeterminate(false);
                    // The progress views are shown only for video rows; other outgoing rows with
                    // this status show just the label.
                    holder.outgoingProgress.setVisibility(SmsMmsUtils.isVideoThumbnail(body) ? View.VISIBLE : View.GONE);
                    holder.outgoingProgressText.setVisibility(SmsMmsUtils.isVideoThumbnail(body) ? View.VISIBLE : View.GONE);
                    holder.outgoingCancelButton.setVisibility(SmsMmsUtils.isVideoThumbnail(body) ? View.VISIBLE : View.GONE);
                } else if (status == 4) {
                    holder.statusText.setText(Constants.labelQ);
                    holder.outgoingProgress.setIndeterminate(true);
                    holder.outgoingProgress.setVisibility(SmsMmsUtils.isVideoThumbnail(body) ? View.VISIBLE : View.GONE);
                    holder.outgoingCancelButton.setVisibility(SmsMmsUtils.isVideoThumbnail(body) ? View.VISIBLE : View.GONE);
                } else if (status == 1 || status == 32) {
                    if (isRoamingSms(chargeType)) {
                        holder.statusText.setText(Constants.labelL);
                    } else {
                        holder.statusText.setText(Constants.labelK);
                    }
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                    new StringBuilder("isRemind :: ").append(isFirstTimeMsg());
                    if (isFirstTimeMsg() && isRoamingSms(chargeType) && isSmsFirstLaunch()) {
                        HalfPriceAndroidClientActivity.getInstance().showReminderPopUp(this.mContext.getString(2131624967), this.mContext.getString(2131624966), "IS_FIRST_TIME_MSG");
                        markSmsLaunched();
                    }
                } else if (status == 2) {
                    if (isRoamingSms(chargeType)) {
                        holder.statusText.setText(Constants.labelN);
                    } else {
                        holder.statusText.setText(Constants.labelM);
                    }
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else if (status == 3) {
                    String failedLabel = mediaKind == 0 ? isRoamingSms(chargeType) ? Constants.labelV : Constants.labelU
                            : mediaKind == 1 ? isRoamingSms(chargeType) ? Constants.labelX : Constants.labelW
                            : isRoamingSms(chargeType) ? Constants.labelZ : Constants.labelY;
                    holder.statusText.setText(failedLabel);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else if (status == 128 || status == 6) {
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                    holder.statusText.setText(status == 128 ? Constants.labelS : Constants.labelP);
                    holder.outgoingBubble.setBackgroundResource(2131232375);
                    this.updateRetryButtons(holder);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else if (status == -1) {
                    if (messageType == 6 || messageType == 4) {
                        holder.incomingProgress.setVisibility(View.GONE);
                        holder.incomingCancelButton.setVisibility(View.GONE);
                        holder.incomingProgressText.setVisibility(View.GONE);
                        holder.outgoingProgress.setVisibility(View.GONE);
                        holder.outgoingCancelButton.setVisibility(View.GONE);
                        holder.outgoingProgressText.setVisibility(View.GONE);
                        holder.statusText.setText(Constants.labelO);
                        holder.outgoingBubble.setBackgroundResource(2131232380);
                    } else if (messageType == 5) {
                        holder.incomingProgress.setVisibility(View.GONE);
                        holder.incomingCancelButton.setVisibility(View.GONE);
                        holder.incomingProgressText.setVisibility(View.GONE);
                        holder.outgoingProgress.setVisibility(View.GONE);
                        holder.outgoingCancelButton.setVisibility(View.GONE);
                        holder.outgoingProgressText.setVisibility(View.GONE);
                        holder.statusText.setText(Constants.labelS);
                        holder.outgoingBubble.setBackgroundResource(2131232375);
                        this.updateRetryButtons(holder);
                    } else {
                        holder.incomingProgress.setVisibility(View.GONE);
                        holder.incomingCancelButton.setVisibility(View.GONE);
                        holder.incomingProgressText.setVisibility(View.GONE);
                        holder.outgoingProgress.setVisibility(View.GONE);
                        holder.outgoingCancelButton.setVisibility(View.GONE);
                        holder.outgoingProgressText.setVisibility(View.GONE);
                        holder.statusText.setText(Constants.labelK);
                        holder.outgoingBubble.setBackgroundResource(2131232380);
                    }
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else {
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                    holder.statusText.setText(Constants.labelS);
                    holder.outgoingBubble.setBackgroundResource(2131232375);
                    this.updateRetryButtons(holder);
                }
            }

            // In selection mode only the outgoing checkbox is shown.
            if (this.selectionMode) {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.VISIBLE);
                this.setSelectionDrawable(holder.outgoingCheckBox, messageId);
            } else {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
            }
        }

        // The time text is set last; its padding was chosen near the top of the method.
        holder.timeText.setText(sTime);
    }

    /**
     * True for six paid charge-type strings, including the two paid local ones, so these checks
     * cover paid local messages as well as roaming ones. FreeSmsLocal, the empty string and null
     * all give false, since each comparison calls equals on the literal.
     */
    private static boolean isRoamingSms(String flag) {
        return "PaidMmsRoaming".equals(flag) || "PaidSmsRoaming".equals(flag) || "IntlSmsRoaming".equals(flag) || "IntlMmsRoaming".equals(flag) || "PaidSmsLocal".equals(flag) || "PaidMmsLocal".equals(flag);
    }

    /**
     * Binds a sticker row: no bubble background, an image loaded by file path or by sticker text,
     * and a reduced set of listeners and status labels. Every non-sticker widget is hidden and
     * every click listener cleared, because bindView may have bound this view before. Long presses
     * open the menu with isMms 0 and mediaKind 1, which marks the message as a sticker in the copy
     * fields.
     */
    private void bindSimpleView(final View v, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) v.getTag();

        // Heights go back to unlimited because bindMediaContent sets them to 0 on voice rows, and
        // this view may have been recycled from one.
        holder.incomingImage.setMaxHeight(Integer.MAX_VALUE);
        holder.incomingText.setMaxHeight(Integer.MAX_VALUE);
        holder.incomingPlayIcon.setMaxHeight(Integer.MAX_VALUE);
        holder.outgoingImage.setMaxHeight(Integer.MAX_VALUE);
        holder.outgoingText.setMaxHeight(Integer.MAX_VALUE);
        holder.outgoingPlayIcon.setMaxHeight(Integer.MAX_VALUE);

        // On API 11 and below, text and images are capped at 225 pixels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            holder.incomingText.setMaxHeight(225);
            holder.outgoingText.setMaxHeight(225);
            holder.incomingImage.setMaxHeight(225);
            holder.outgoingImage.setMaxHeight(225);
        }

        holder.incomingProgress.setVisibility(View.GONE);
        holder.incomingCancelButton.setVisibility(View.GONE);
        holder.incomingProgressText.setVisibility(View.GONE);
        holder.incomingContactCard.setVisibility(View.GONE);
        holder.outgoingContactCard.setVisibility(View.GONE);
        holder.outgoingProgress.setVisibility(View.GONE);
        holder.outgoingCancelButton.setVisibility(View.GONE);
        holder.outgoingProgressText.setVisibility(View.GONE);
        holder.incomingVideoInfo.setVisibility(View.GONE);
        holder.outgoingVideoInfo.setVisibility(View.GONE);
        holder.incomingDownloadLayout.setVisibility(View.GONE);
        holder.outgoingDownloadLayout.setVisibility(View.GONE);
        holder.voicemailLabel.setVisibility(View.GONE);
        holder.balanceLabel.setVisibility(View.GONE);

        // Links stay unclickable in sticker rows.
        holder.outgoingText.setAutoLinkMask(Linkify.PHONE_NUMBERS);
        holder.incomingText.setAutoLinkMask(Linkify.PHONE_NUMBERS);
        holder.outgoingText.setLinksClickable(false);
        holder.incomingText.setLinksClickable(false);
        holder.outgoingText.setMaxWidth(Utils.dpToPx(150));
        holder.incomingText.setMaxWidth(Utils.dpToPx(150));

        final String messageId = cursor.getString(0);
        long date = cursor.getLong(4);

        if ("".equals(NullChecker.valueOrDefault(messageId, ""))) {
            holder.incomingBubble.setVisibility(View.GONE);
            holder.outgoingBubble.setVisibility(View.GONE);
            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
        }
        final String sTime = Utils.formatTime(date, true);
        holder.timeText.setText(sTime);

        final int threadId = cursor.getInt(17);
        final int flags = cursor.getInt(16);
        // Overwrites the shared static address, as bindView does.
        ThreadAdapter.address = cursor.getString(2);
        final int messageType = cursor.getInt(7);
        final String body = cursor.getString(3);
        final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        String chargeType = cursor.getString(12);
        // Column 8 again becomes the status that the outgoing labels below read.
        simSlot = cursor.getInt(8);
        // Same first-row padding rule as in bindView.
        if (cursor.getPosition() == 0 && !this.detailsView.isNativeLoad && this.getCount() >= 30) {
            holder.timeText.setPadding(Utils.dpToPx(5), Utils.dpToPx(35), Utils.dpToPx(5), Utils.dpToPx(5));
        } else {
            holder.timeText.setPadding(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
        }

        holder.localRetryButton.setVisibility(View.GONE);
        holder.remoteRetryButton.setVisibility(View.GONE);

        // Clears click listeners that an earlier bindView may have attached to this recycled view,
        // so a tap on a sticker opens no viewer and toggles no selection.
        holder.outgoingText.setOnClickListener(null);
        holder.incomingText.setOnClickListener(null);
        holder.outgoingImage.setOnClickListener(null);
        holder.outgoingPlayIcon.setOnClickListener(null);
        holder.incomingImage.setOnClickListener(null);
        holder.incomingPlayIcon.setOnClickListener(null);

        // Resends the sticker on a worker thread. A body inside the stickers directory is sent as
        // the path with an empty caption. Any other body, such as sticker text, is sent as the
        // caption. Both calls pass isSticker as true.
        holder.localRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(body)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (body.contains(Constants.stickersDir)) {
                                ThreadAdapter.this.postFailedMessage(messageId, "", true, body, null, uuid, "", threadId, flags);
                            } else {
                                ThreadAdapter.this.postFailedMessage(messageId, body, true, null, null, uuid, "", threadId, flags);
                            }
                        }
                    }, "ResendFailedSmsLocalThread").start();
                }
            }
        });
        // Identical to the local retry listener except for the thread name.
        holder.remoteRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(body)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (body.contains(Constants.stickersDir)) {
                                ThreadAdapter.this.postFailedMessage(messageId, "", true, body, null, uuid, "", threadId, flags);
                            } else {
                                ThreadAdapter.this.postFailedMessage(messageId, body, true, null, null, uuid, "", threadId, flags);
                            }
                        }
                    }, "ResendFailedSmsRemoteThread").start();
                }
            }
        });

        if (messageType == 1) {
            // Background resource 0 removes the bubble so the sticker stands on its own, with 5
            // pixels of left padding.
            holder.incomingBubble.setBackgroundResource(0);
            holder.incomingBubble.setPadding(5, 0, 0, 0);

            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
            // A body that starts with a slash is a file path, loaded through the MMS photo
            // fetcher. Any other body is looked up as sticker text in the local branch of
            // loadImageInto, which also sizes the image to 100 dp.
            if (body != null && body.startsWith("/")) {
                holder.incomingText.setVisibility(View.GONE);
                holder.incomingImage.setVisibility(View.VISIBLE);
                holder.incomingPlayIcon.setVisibility(View.GONE);
                holder.incomingDownloadIcon.setVisibility(View.GONE);
                holder.incomingDownloadLayout.setVisibility(View.GONE);

                holder.incomingProgress.setVisibility(View.GONE);
                holder.incomingCancelButton.setVisibility(View.GONE);
                holder.incomingProgressText.setVisibility(View.GONE);

                holder.outgoingImage.setVisibility(View.GONE);
                holder.outgoingPlayIcon.setVisibility(View.GONE);
                holder.outgoingProgressText.setVisibility(View.GONE);
                holder.outgoingDownloadIcon.setVisibility(View.GONE);
                holder.outgoingDownloadLayout.setVisibility(View.GONE);
                holder.outgoingProgress.setVisibility(View.GONE);
                holder.outgoingCancelButton.setVisibility(View.GONE);
                holder.outgoingImage.setVisibility(View.GONE);
                holder.outgoingPlayIcon.setVisibility(View.GONE);
                holder.incomingText.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                loadImageInto(body, "0", holder.incomingImage, false);
            } else {
                holder.incomingText.setVisibility(View.GONE);
                holder.incomingImage.setVisibility(View.VISIBLE);
                holder.incomingPlayIcon.setVisibility(View.GONE);
                holder.incomingDownloadIcon.setVisibility(View.GONE);
                holder.incomingDownloadLayout.setVisibility(View.GONE);
                holder.incomingProgress.setVisibility(View.GONE);
                holder.incomingCancelButton.setVisibility(View.GONE);
                holder.incomingProgressText.setVisibility(View.GONE);

                holder.outgoingImage.setVisibility(View.GONE);
                holder.outgoingPlayIcon.setVisibility(View.GONE);
                holder.outgoingDownloadIcon.setVisibility(View.GONE);
                holder.outgoingDownloadLayout.setVisibility(View.GONE);
                holder.outgoingProgress.setVisibility(View.GONE);
                holder.outgoingCancelButton.setVisibility(View.GONE);
                holder.outgoingProgressText.setVisibility(View.GONE);

                holder.incomingImage.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                loadImageInto(body, "0", holder.incomingImage, true);
            }
            // isMms 0 with mediaKind 1 marks the snapshot as a sticker, which CopyListener uses to
            // offer the sticker options.
            holder.incomingImage.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.incomingPlayIcon.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.incomingText.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.incomingBubble.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.incomingImage.setOnTouchListener(new TouchListener());
            holder.incomingPlayIcon.setOnTouchListener(new TouchListener());
            holder.incomingText.setOnTouchListener(new TouchListener());
            holder.incomingAudioLayout.setVisibility(View.GONE);
            holder.outgoingAudioLayout.setVisibility(View.GONE);
            holder.incomingBubble.setVisibility(View.VISIBLE);
            holder.outgoingText.setVisibility(View.GONE);
            holder.outgoingBubble.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);

            holder.senderText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

            if (this.selectionMode) {
                holder.incomingCheckBox.setVisibility(View.VISIBLE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
                this.setSelectionDrawable(holder.incomingCheckBox, messageId);
            } else {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
            }
        } else {
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
            // Outgoing stickers also drop the bubble background, with 5 pixels of right padding.
            holder.outgoingBubble.setBackgroundResource(0);
            holder.outgoingBubble.setPadding(0, 0, 5, 0);
            holder.incomingImage.setVisibility(View.GONE);
            holder.incomingPlayIcon.setVisibility(View.GONE);
            holder.outgoingImage.setVisibility(View.VISIBLE);
            holder.incomingDownloadIcon.setVisibility(View.GONE);
            holder.incomingDownloadLayout.setVisibility(View.GONE);
            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.outgoingPlayIcon.setVisibility(View.GONE);
            holder.outgoingDownloadIcon.setVisibility(View.GONE);
            holder.outgoingDownloadLayout.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);
            if (body != null && body.startsWith("/")) {
                holder.outgoingText.setVisibility(View.GONE);
                holder.incomingImage.setVisibility(View.GONE);
                holder.incomingPlayIcon.setVisibility(View.GONE);
                holder.outgoingImage.setVisibility(View.VISIBLE);
                holder.outgoingText.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                loadImageInto(body, "0", holder.outgoingImage, false);
            } else {
                holder.incomingImage.setVisibility(View.GONE);
                holder.incomingPlayIcon.setVisibility(View.GONE);
                holder.outgoingImage.setVisibility(View.VISIBLE);
                holder.outgoingPlayIcon.setVisibility(View.GONE);
                holder.outgoingText.setVisibility(View.GONE);
                holder.outgoingImage.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                loadImageInto(body, "0", holder.outgoingImage, true);
            }
            holder.outgoingText.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingImage.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingPlayIcon.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingDownloadIcon.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));

            holder.outgoingVideoInfo.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingVideoInfo.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));
            holder.outgoingBubble.setOnLongClickListener(new CopyListener(body, 0, messageId, 1, this.simSlot, messageType, date, threadId, flags));

            holder.outgoingText.setOnTouchListener(new TouchListener());
            holder.outgoingImage.setOnTouchListener(new TouchListener());
            holder.outgoingPlayIcon.setOnTouchListener(new TouchListener());
            holder.incomingAudioLayout.setVisibility(View.GONE);
            holder.outgoingAudioLayout.setVisibility(View.GONE);
            holder.outgoingBubble.setVisibility(View.VISIBLE);

            holder.incomingText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

            holder.incomingBubble.setVisibility(View.GONE);
            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);
            // The address and status come from the values this bind stored in the shared fields.
            String to = address;
            int status = simSlot;
            if (Common.getInstance().isGroupMode()) {
                holder.senderText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
                if (to.length() < 3) {
                    holder.senderText.setText(to);
                } else {
                    holder.senderText.setVisibility(View.GONE);
                }
            } else {
                holder.senderText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
            }

            TextView statusView = holder.statusText;
            Button but = holder.remoteRetryButton;
            // Status labels appear only when the address has no semicolon and the type is not 0.
            // Unlike bindView, failure status 3 uses the image labels X and W, and status 128 and
            // unhandled statuses show retry only outside group mode. Status -1 with any type other
            // than 4, 5 or 6 shows label W.
            if (!to.contains(";") && messageType != 0) {
                but.setVisibility(View.GONE);
                if (status == 64) {
                    statusView.setText(Constants.labelO);
                } else if (status == 1) {
                    if (isRoamingSms(chargeType)) {
                        statusView.setText(Constants.labelL);
                    } else {
                        statusView.setText(Constants.labelK);
                    }
                    new StringBuilder("isRemind :: ").append(isFirstTimeMsg());
                    if (isFirstTimeMsg() && isRoamingSms(chargeType) && isSmsFirstLaunch()) {
                        HalfPriceAndroidClientActivity.getInstance().showReminderPopUp(this.mContext.getString(2131624967), this.mContext.getString(2131624966), "IS_FIRST_TIME_MSG");
                        markSmsLaunched();
                    }
                } else if (status == 2) {
                    if (isRoamingSms(chargeType)) {
                        statusView.setText(Constants.labelN);
                    } else {
                        statusView.setText(Constants.labelM);
                    }
                } else if (status == 3) {
                    if (isRoamingSms(chargeType)) {
                        statusView.setText(Constants.labelX);
                    } else {
                        statusView.setText(Constants.labelW);
                    }
                } else if (status == 4) {
                    statusView.setText(Constants.labelQ);
                } else if (status == 128) {
                    statusView.setText(Constants.labelS);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                    if (!Common.getInstance().isGroupMode()) {
                        but.setVisibility(View.VISIBLE);
                    }
                } else if (status == -1) {
                    if (messageType == 6 || messageType == 4) {
                        statusView.setText(Constants.labelO);
                    } else if (messageType == 5) {
                        statusView.setText(Constants.labelS);
                        but.setVisibility(View.VISIBLE);
                    } else {
                        statusView.setText(Constants.labelW);
                    }
                } else {
                    statusView.setText(Constants.labelS);
                    if (!Common.getInstance().isGroupMode()) {
                        but.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // For a semicolon address or type 0, the status line is hidden and retry appears
                // only for status 128.
                if (status == 128) {
                    but.setVisibility(View.VISIBLE);
                }
                statusView.setVisibility(View.GONE);
            }
            // Selection mode hides retry, whatever status set it above.
            if (this.selectionMode) {
                but.setVisibility(View.GONE);
            }

            if (this.selectionMode) {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.VISIBLE);
                this.setSelectionDrawable(holder.outgoingCheckBox, messageId);
            } else {
                holder.incomingCheckBox.setVisibility(View.GONE);
                holder.outgoingCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the remote retry button outside selection mode. The local button stays hidden in both
     * cases, and selection mode hides both.
     */
    private void updateRetryButtons(ViewHolder holder) {
        if (!selectionMode) {
            holder.localRetryButton.setVisibility(View.GONE);
            holder.remoteRetryButton.setVisibility(View.VISIBLE);
        } else {
            holder.localRetryButton.setVisibility(View.GONE);
            holder.remoteRetryButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the body contains the stickers directory path or StickerParser recognizes it as
     * sticker text. A null body is checked as the empty string.
     */
    private static boolean isSticker(String body) {
        boolean found = true;
        if (body == null) {
            body = "";
        }
        boolean isMySticker = body.contains(Constants.stickersDir);
        if (!isMySticker && (body == null || !StickerParser.isSticker(body))) {
            found = false;
        }
        new StringBuilder("body:: ").append(body).append(", isMySticker:: ").append(isMySticker).append(", isSticker:: ").append(found);
        return found;
    }

    /**
     * super.changeCursor swaps in the new cursor and closes the old one. The reference is then
     * kept for getItem and startVideoDownload, and positionCache is resized to the new row count,
     * or set to null for a null cursor.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursor = cursor;
        this.positionCache = cursor == null ? null : new int[cursor.getCount()];
    }

    /**
     * Reads the first-message flag, which is true when it has never been written; nothing in this
     * class writes it.
     */
    public static boolean isFirstTimeMsg() {
        return VoopeeApplication.getAppContext().getSharedPreferences("IS_FIRST_TIME_MSG", Context.MODE_PRIVATE).getBoolean("isFirstTime", true);
    }

    /**
     * Reads the launch flag that markSmsLaunched clears; it is true when it has never been
     * written.
     */
    public static boolean isSmsFirstLaunch() {
        return VoopeeApplication.getAppContext().getSharedPreferences("IS_SMS_FIRST_LAUNCH", 104)
                .getBoolean("isSmsFirstLaunch", true);
    }

    /**
     * Writes the launch flag as false through AbstractPrefsPersistStrategy.persist, so the
     * reminder in bindView and bindSimpleView is not shown again.
     */
    public static void markSmsLaunched() {
        SharedPreferences.Editor editor = VoopeeApplication.getAppContext().getSharedPreferences("IS_SMS_FIRST_LAUNCH", 104).edit();
        editor.putBoolean("isSmsFirstLaunch", false);
        AbstractPrefsPersistStrategy.persist(editor);
    }

    /**
     * Loads a message image into the view; a null body does nothing. With local true the body is
     * treated as sticker text: the view becomes 100 by 100 dp through FrameLayout params, and the
     * sticker's clickable resource id is loaded. Otherwise a timer of "0" loads the path through
     * the MMS photo fetcher, with a flag set for paths inside the stickers directory. Any other
     * timer shows a tap-to-view placeholder built from that timer, and a timer that is not a
     * number throws NumberFormatException.
     */
    private static void loadImageInto(String boy, String timer, ImageView image, boolean local) {
        if (boy != null) {
            if (local) {
                image.setLayoutParams(new FrameLayout.LayoutParams(Utils.dpToPx(100), Utils.dpToPx(100)));
                VoopeeApplication.stickerFetcher.loadSticker(String.valueOf(((Sticker) StickerParser.getStickersByText().get(boy)).getClickableResId()), image, false);
            } else if (timer.equals("0")) {
                if (boy.contains(Constants.stickersDir)) {
                    VoopeeApplication.mmsPhotoFetcher.loadImage(boy, image, true);
                } else {
                    VoopeeApplication.mmsPhotoFetcher.loadImage(boy, image, false);
                }
            } else {
                image.setImageBitmap(BitmapUtils.createTapToViewBitmap(Long.valueOf(timer).longValue()));
            }
        }
    }

    /**
     * Lists every MMS row of the thread whose address the static field holds, oldest first, for
     * the full-screen viewer, and appends each row's caption to captions in the same order. A
     * semicolon address is matched exactly as a group address through a bound parameter. Any other
     * address uses StringUtils.buildAddressCondition and excludes group rows. When the
     * hidden-messages mode is 0 or below, only rows with hidden = 1 are included.
     */
    public static ArrayList<String> collectMessagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        String queryAddress = ThreadAdapter.address;
        boolean groupAddress = queryAddress.contains(";");
        String query = groupAddress ? new StringBuilder("select body, type, _id from sms b where address = ?").append(" and type <> 3").append(NceAppSettings.Messaging.getHiddenMessagesMode() > 0 ? "" : " and hidden = 1").append(" and is_mms = 1 group by address, date order by date asc").toString() : new StringBuilder("select body, type, _id from sms s where case when (address like '8') then  replace(address,'+','') = '8' else ").append(StringUtils.buildAddressCondition(queryAddress)).append(" and group_id is null end and type <> 3").append(NceAppSettings.Messaging.getHiddenMessagesMode() > 0 ? "" : " and hidden = 1").append(" and is_mms = 1 and group_id is null group by date, address order by date asc").toString();
        // Only the group query has a placeholder, so only that query gets an argument array.
        Cursor cur = NCEDatabase.getDatabase().rawQuery(query, groupAddress ? new String[]{queryAddress} : null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); ++i) {
                    new StringBuilder("column body :: ").append(cur.getString(cur.getColumnIndex("body")));
                    if (!cur.getString(cur.getColumnIndex("body")).contains(".mp4") || !cur.getString(cur.getColumnIndex("body")).contains("_VOX")) {
                        // The timer test is a substring test: "0" and "10" pass, while "7" does
                        // not.
                        if (SmsMmsUtils.getJsonValue(cur.getString(cur.getColumnIndex("body")), "timer").contains("0")) {
                            new StringBuilder("adding :: ").append(cur.getString(cur.getColumnIndex("body")));
                            // Each entry is the body followed by its type and id. For example,
                            // body B, type 2 and id 9 give "BMessageType = 2MessageID =9", the
                            // form FullScreenViewActivity receives.
                            paths.add(cur.getString(cur.getColumnIndex("body")).concat("MessageType = " + cur.getString(cur.getColumnIndex("type")).concat("MessageID =" + cur.getString(cur.getColumnIndex("_id")))));
                            ThreadAdapter.captions.add(SmsMmsUtils.getJsonValue(cur.getString(cur.getColumnIndex("body")), "caption"));
                        }
                    }
                    cur.moveToNext();
                }
            }
        }
        if (cur != null)
            cur.close();
        new StringBuilder("path item(s) :: ").append(paths.size());
        return paths;
    }

    /**
     * Left-aligns both message text views and gives them wrap_content layout params. Both branches
     * produce the same layout, and one params object is shared by the two views.
     */
    private static void applyGravity(final int isMms, ViewHolder holder) {
        final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (isMms == 1) {
            ll.gravity = Gravity.LEFT;
            holder.incomingText.setGravity(Gravity.LEFT);
            holder.outgoingText.setGravity(Gravity.LEFT);
            holder.incomingText.setLayoutParams(ll);
            holder.outgoingText.setLayoutParams(ll);
        } else {
            ll.gravity = Gravity.LEFT;
            holder.incomingText.setGravity(Gravity.LEFT);
            holder.incomingText.setLayoutParams(ll);
            ll.gravity = Gravity.LEFT;
            holder.outgoingText.setGravity(Gravity.LEFT);
            holder.outgoingText.setLayoutParams(ll);
        }
    }

    /**
     * Draws the content of one side of the bubble. The sticker parameter receives bindView's isMms
     * value. With 1, and a body naming a VOX file or an m4a path, the row becomes a voice player.
     * Otherwise it shows an image or a video thumbnail with download and progress state, a contact
     * card, or text. The side not drawn is hidden each time because views are recycled. Voice rows
     * collapse image and text heights to 0, and the other branch restores them to unlimited.
     */
    private void bindMediaContent(final ViewHolder holder, boolean incoming, String body, CharSequence text, String messageId, int sticker, long date, int threadId, int flags) {
        MessagesCache.getInstance();
        // Ids of videos being downloaded, each mapped to itself by startVideoDownload. A present,
        // matching entry means a download is running for that row.
        Map<String, String> msgIds = MessagesCache.getDownloadingIds();

        holder.incomingContactCard.setVisibility(View.GONE);
        holder.outgoingContactCard.setVisibility(View.GONE);
        if (body != null && (body.contains("Voopee_VOX_") || body.contains("m4a")) && sticker == 1) {

            holder.incomingImage.setVisibility(View.GONE);
            holder.incomingPlayIcon.setVisibility(View.GONE);
            holder.incomingDownloadIcon.setVisibility(View.GONE);
            holder.incomingDownloadLayout.setVisibility(View.GONE);
            holder.incomingProgress.setVisibility(View.GONE);
            holder.incomingCancelButton.setVisibility(View.GONE);
            holder.incomingProgressText.setVisibility(View.GONE);

            holder.outgoingImage.setVisibility(View.GONE);
            holder.outgoingPlayIcon.setVisibility(View.GONE);
            holder.outgoingDownloadIcon.setVisibility(View.GONE);
            holder.outgoingDownloadLayout.setVisibility(View.GONE);
            holder.outgoingProgress.setVisibility(View.GONE);
            holder.outgoingCancelButton.setVisibility(View.GONE);
            holder.outgoingProgressText.setVisibility(View.GONE);

            holder.outgoingText.setVisibility(View.GONE);
            holder.incomingText.setVisibility(View.GONE);
            if (incoming) {
                // The duration view is tagged with the message id. bindAudioPlayer receives the
                // caption text and restores it when playback stops.
                holder.incomingAudioDuration.setTag(messageId);
                this.bindAudioPlayer(new File(SmsMmsUtils.getJsonValue(body, "path")), String.valueOf(text), holder.incomingPlayButton, holder.incomingAudioPlayer, messageId, holder.incomingAudioDuration, date, threadId, flags);
                holder.incomingAudioLayout.setVisibility(View.VISIBLE);
                holder.outgoingAudioLayout.setVisibility(View.GONE);

                holder.senderText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.incomingAudioLayout.setOnLongClickListener(new CopyListener(body, 1, messageId, 0, this.simSlot, 0, date, threadId, flags));
                // The playing row shows the countdown left by the progress task; every other row
                // shows its caption.
                if (ThreadAdapter.playingMessageId.equals(messageId) && !ThreadAdapter.playingTimeText.equals("")) {
                    holder.incomingAudioDuration.setText(ThreadAdapter.playingTimeText);
                } else {
                    holder.incomingAudioDuration.setText(text);
                }
                // Speaker taps do nothing while a headset is connected. Otherwise resumePlayback
                // moves a running clip using the current flag, the flag is flipped, and the
                // refresh redraws the speaker icon.
                holder.incomingSpeakerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Common.getInstance().isHeadsetConnected()) {
                            ThreadAdapter.this.resumePlayback(ThreadAdapter.useMusicStream);
                            ThreadAdapter.useMusicStream = !ThreadAdapter.useMusicStream;
                            ThreadAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.incomingSpeakerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Common.getInstance().isHeadsetConnected()) {
                            ThreadAdapter.this.resumePlayback(ThreadAdapter.useMusicStream);
                            ThreadAdapter.useMusicStream = !ThreadAdapter.useMusicStream;
                            ThreadAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                // The locked icon is shown whenever a headset is connected; otherwise the icon
                // follows useMusicStream.
                holder.incomingSpeakerButton.setBackgroundDrawable(Common.getInstance().isHeadsetConnected() ? this.lockedIcon : (ThreadAdapter.useMusicStream ? this.onIcon : this.offIcon));
            } else {
                // Outgoing voice rows repeat the incoming branch with the outgoing views.
                holder.outgoingAudioDuration.setTag(messageId);
                this.bindAudioPlayer(new File(SmsMmsUtils.getJsonValue(body, "path")), String.valueOf(text), holder.outgoingPlayButton, holder.outgoingAudioPlayer, messageId, holder.outgoingAudioDuration, date, threadId, flags);
                holder.incomingAudioLayout.setVisibility(View.GONE);
                holder.outgoingAudioLayout.setVisibility(View.VISIBLE);

                holder.senderText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.incomingAudioLayout.setOnLongClickListener(new CopyListener(body, 1, messageId, 0, this.simSlot, 0, date, threadId, flags));
                if (ThreadAdapter.playingMessageId.equals(messageId) && !ThreadAdapter.playingTimeText.equals("")) {
                    holder.outgoingAudioDuration.setText(ThreadAdapter.playingTimeText);
                } else {
                    holder.outgoingAudioDuration.setText(text);
                }
                holder.outgoingSpeakerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Common.getInstance().isHeadsetConnected()) {
                            ThreadAdapter.this.resumePlayback(ThreadAdapter.useMusicStream);
                            ThreadAdapter.useMusicStream = !ThreadAdapter.useMusicStream;
                            ThreadAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.outgoingSpeakerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Common.getInstance().isHeadsetConnected()) {
                            ThreadAdapter.this.resumePlayback(ThreadAdapter.useMusicStream);
                            ThreadAdapter.useMusicStream = !ThreadAdapter.useMusicStream;
                            ThreadAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.outgoingSpeakerButton.setBackgroundDrawable(Common.getInstance().isHeadsetConnected() ? this.lockedIcon : (ThreadAdapter.useMusicStream ? this.onIcon : this.offIcon));
            }

            // Maximum heights of zero keep the hidden image and text from taking up space in a
            // voice row.
            holder.incomingImage.setMaxHeight(0);
            holder.incomingText.setMaxHeight(0);
            holder.incomingPlayIcon.setMaxHeight(0);

            holder.outgoingImage.setMaxHeight(0);
            holder.outgoingText.setMaxHeight(0);
            holder.outgoingPlayIcon.setMaxHeight(0);
        } else {
            // Non-voice rows lift any height limits that an earlier voice bind left on this
            // recycled view.
            holder.incomingImage.setMaxHeight(Integer.MAX_VALUE);
            holder.incomingText.setMaxHeight(Integer.MAX_VALUE);
            holder.incomingPlayIcon.setMaxHeight(Integer.MAX_VALUE);

            holder.outgoingImage.setMaxHeight(Integer.MAX_VALUE);
            holder.outgoingText.setMaxHeight(Integer.MAX_VALUE);
            holder.outgoingPlayIcon.setMaxHeight(Integer.MAX_VALUE);
            if (incoming) {
                holder.incomingImage.setVisibility(View.VISIBLE);
                // set to 0 when the thumbnail placeholder replaces the image
                int showImage = 1;
                // Video thumbnails are checked in order. A thumbnail timeout on a remote url shows
                // a placeholder and the download layout. Expired media shows the placeholder with
                // an invisible play icon and the download icon. A remote url shows a play icon,
                // the duration and displaySize line, and the download layout. An expired url shows
                // the play icon, that line and the download icon. A local video shows the other
                // play icon alone. The download layout and the info line stay hidden while msgIds
                // holds the row.
                if (SmsMmsUtils.isVideoThumbnail(body)) {
                    if (SmsMmsUtils.isVideoThumbnailTimeout(body) && !SmsMmsUtils.isUrlNotHttp(body)) {
                        holder.incomingPlayIcon.setVisibility(View.GONE);
                        holder.incomingImage.setVisibility(View.VISIBLE);
                        holder.incomingImage.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232194));
                        holder.incomingVideoInfo.setText("");
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        showImage = 0;
                        holder.incomingDownloadIcon.setVisibility(View.GONE);
                        if (msgIds.get(messageId) == null) {
                            holder.incomingDownloadLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.incomingDownloadLayout.setVisibility(View.GONE);
                        }
                    } else if (SmsMmsUtils.isExpiredMedia(body)) {
                        holder.incomingPlayIcon.setVisibility(View.INVISIBLE);
                        holder.incomingImage.setVisibility(View.VISIBLE);
                        holder.incomingImage.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232194));

                        holder.incomingVideoInfo.setText("");
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        showImage = 0;
                        holder.incomingDownloadIcon.setVisibility(View.VISIBLE);
                        holder.incomingDownloadLayout.setVisibility(View.GONE);
                    } else if (!SmsMmsUtils.isUrlNotHttp(body)) {
                        holder.incomingPlayIcon.setVisibility(View.VISIBLE);
                        holder.incomingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232218));

                        holder.incomingVideoInfo.setText(SmsMmsUtils.getJsonValue(body, "duration") + " - " + SmsMmsUtils.getJsonValue(body, "displaySize"));
                        holder.incomingDownloadIcon.setVisibility(View.GONE);

                        if (msgIds.get(messageId) == null) {
                            holder.incomingDownloadLayout.setVisibility(View.VISIBLE);
                            holder.incomingVideoInfo.setVisibility(View.VISIBLE);
                            holder.incomingVideoInfo.setVisibility(View.VISIBLE);
                            holder.incomingVideoInfo.setBackgroundDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232824));
                        } else {
                            holder.incomingDownloadLayout.setVisibility(View.GONE);
                            holder.incomingVideoInfo.setVisibility(View.GONE);
                            holder.incomingVideoInfo.setVisibility(View.GONE);
                        }
                    } else if (SmsMmsUtils.isUrlExpired(body)) {
                        holder.incomingPlayIcon.setVisibility(View.VISIBLE);
                        holder.incomingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232218));

                        holder.incomingVideoInfo.setVisibility(View.VISIBLE);
                        holder.incomingVideoInfo.setVisibility(View.VISIBLE);
                        holder.incomingVideoInfo.setBackgroundDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232824));
                        holder.incomingVideoInfo.setText(SmsMmsUtils.getJsonValue(body, "duration") + " - " + SmsMmsUtils.getJsonValue(body, "displaySize"));
                        holder.incomingDownloadIcon.setVisibility(View.VISIBLE);
                        holder.incomingDownloadLayout.setVisibility(View.GONE);
                    } else {
                        holder.incomingPlayIcon.setVisibility(View.VISIBLE);
                        holder.incomingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232215));
                        holder.incomingDownloadIcon.setVisibility(View.GONE);
                        holder.incomingDownloadLayout.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                    }

                    new StringBuilder("msgIds::").append(msgIds);
                    // A running download shows the progress views, indeterminate when the body is
                    // marked as a caption timeout, and hides the info line.
                    if (msgIds.get(messageId) != null && messageId.equals(msgIds.get(messageId))) {
                        if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.incomingProgress.setIndeterminate(true);
                        } else {
                            holder.incomingProgress.setIndeterminate(false);
                        }
                        holder.incomingProgress.setVisibility(View.VISIBLE);
                        holder.incomingCancelButton.setVisibility(View.VISIBLE);
                        holder.incomingProgressText.setVisibility(View.VISIBLE);

                        // getDownloadProgress looks up the task by the url field. A null result
                        // means there is no task or no size yet, and the text then falls back to
                        // one of two resource strings.
                        String[] info = this.getDownloadProgress(SmsMmsUtils.getJsonValue(body, "url"));
                        if (info != null) {
                            holder.incomingProgressText.setText(info[0]);
                            holder.incomingProgress.setProgress(Integer.valueOf(info[1]).intValue());
                            holder.incomingProgress.setMax(Integer.valueOf(info[2]));
                        } else if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.incomingProgressText.setText(2131624317);
                        } else {
                            holder.incomingProgressText.setText(2131624210);
                        }

                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                    } else {
                        holder.incomingProgress.setVisibility(View.GONE);
                        holder.incomingCancelButton.setVisibility(View.GONE);
                        holder.incomingProgressText.setVisibility(View.GONE);
                    }
                } else {
                    holder.incomingPlayIcon.setVisibility(View.GONE);
                    holder.incomingDownloadIcon.setVisibility(View.GONE);
                    holder.incomingDownloadLayout.setVisibility(View.GONE);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);

                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);

                    holder.incomingVideoInfo.setVisibility(View.GONE);
                    holder.incomingVideoInfo.setVisibility(View.GONE);
                }
                // The outgoing side is hidden on incoming rows.
                holder.outgoingImage.setVisibility(View.GONE);
                holder.outgoingPlayIcon.setVisibility(View.GONE);
                holder.outgoingDownloadIcon.setVisibility(View.GONE);
                holder.outgoingDownloadLayout.setVisibility(View.GONE);
                holder.outgoingProgress.setVisibility(View.GONE);
                holder.outgoingCancelButton.setVisibility(View.GONE);
                holder.outgoingProgressText.setVisibility(View.GONE);

                String imgUrl = SmsMmsUtils.getJsonValue(body, "path");
                // An empty path, or a path containing .mp4, hides every image widget on both
                // sides.
                if (imgUrl.equals("") || imgUrl.contains(".mp4")) {
                    holder.incomingImage.setVisibility(View.GONE);
                    holder.incomingPlayIcon.setVisibility(View.GONE);
                    holder.incomingDownloadIcon.setVisibility(View.GONE);
                    holder.incomingDownloadLayout.setVisibility(View.GONE);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);

                    holder.outgoingImage.setVisibility(View.GONE);
                    holder.outgoingPlayIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadLayout.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else {
                    new StringBuilder("body.contains(\"\\\"timer\\\"\")::").append(String.valueOf(body.contains("\"timer\"")));
                    String imgTimer = body.contains("\"timer\"") ? SmsMmsUtils.getJsonValue(body, "timer") : "0";
                    new StringBuilder("path::").append(imgUrl).append(" imgTimer::").append(imgTimer);
                    // When an image is shown, the text loses its top padding so the caption sits
                    // directly under the picture. With the placeholder it keeps 8 dp.
                    if (showImage != 0) {
                        loadImageInto(imgUrl, imgTimer, holder.incomingImage, false);
                        holder.incomingText.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                    } else {
                        holder.incomingText.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
                    }
                }

                holder.outgoingText.setVisibility(View.GONE);

                holder.senderText.setVisibility(View.GONE);

                holder.incomingAudioLayout.setVisibility(View.GONE);
                holder.outgoingAudioLayout.setVisibility(View.GONE);
                holder.incomingAudioLayout.setBackgroundResource(0);
                // The text or contact card is shown only when the caption is neither empty nor a
                // single newline and the body is not marked as a caption timeout. A contact card
                // needs an empty path and a body that StringUtils accepts as a card. It shows the
                // dn name and the photo field as a 50 dp avatar.
                if (!text.toString().equals("") && !text.toString().equals("\n") && !SmsMmsUtils.isCaptionTimeout(body)) {
                    if (imgUrl.equals("") && StringUtils.isContactCard(body)) {
                        String contactName = SmsMmsUtils.getJsonValue(body, "dn");
                        String photo = SmsMmsUtils.getJsonValue(body, "photo");
                        holder.incomingText.setVisibility(View.GONE);
                        holder.incomingContactCard.setVisibility(View.VISIBLE);
                        holder.incomingContactName.setText(contactName);
                        AvatarManager.loadAvatar(holder.incomingContactPhoto, photo, "", Utils.dpToPx(50), Utils.dpToPx(50), false);
                    } else {
                        holder.incomingText.setVisibility(View.VISIBLE);
                        holder.incomingText.setText(text);
                    }
                } else {
                    holder.incomingText.setVisibility(View.GONE);
                }
            } else {
                // The outgoing side repeats the incoming rules for video, image and text with the
                // outgoing views. Its contact avatar size comes from a dimension resource instead
                // of 50 dp.
                String imgUrl = SmsMmsUtils.getJsonValue(body, "path");

                holder.incomingImage.setVisibility(View.GONE);
                holder.incomingPlayIcon.setVisibility(View.GONE);
                holder.outgoingImage.setVisibility(View.VISIBLE);
                // set to 0 when the thumbnail placeholder replaces the image
                int showImage = 1;

                if (SmsMmsUtils.isVideoThumbnail(body)) {
                    if (SmsMmsUtils.isVideoThumbnailTimeout(body) && !SmsMmsUtils.isUrlNotHttp(body)) {
                        holder.outgoingPlayIcon.setVisibility(View.GONE);
                        holder.outgoingImage.setVisibility(View.VISIBLE);
                        holder.outgoingImage.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232194));

                        holder.outgoingVideoInfo.setText("");
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        showImage = 0;
                        holder.outgoingDownloadIcon.setVisibility(View.GONE);
                        if (msgIds.get(messageId) == null) {
                            holder.outgoingDownloadLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.outgoingDownloadLayout.setVisibility(View.GONE);
                        }
                    } else if (SmsMmsUtils.isExpiredMedia(body)) {
                        holder.outgoingPlayIcon.setVisibility(View.INVISIBLE);
                        holder.outgoingImage.setVisibility(View.VISIBLE);
                        holder.outgoingImage.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232194));
                        holder.outgoingVideoInfo.setText("");
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        showImage = 0;
                        holder.outgoingDownloadIcon.setVisibility(View.VISIBLE);
                        holder.outgoingDownloadLayout.setVisibility(View.GONE);
                    } else if (!SmsMmsUtils.isUrlNotHttp(body)) {
                        holder.outgoingPlayIcon.setVisibility(View.VISIBLE);
                        holder.outgoingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232218));
                        holder.outgoingVideoInfo.setText(SmsMmsUtils.getJsonValue(body, "duration") + " - " + SmsMmsUtils.getJsonValue(body, "displaySize"));
                        new StringBuilder().append(SmsMmsUtils.getJsonValue(body, "duration")).append(" - ").append(SmsMmsUtils.getJsonValue(body, "displaySize"));
                        holder.outgoingDownloadIcon.setVisibility(View.GONE);
                        if (msgIds.get(messageId) == null) {
                            holder.outgoingDownloadLayout.setVisibility(View.VISIBLE);
                            holder.outgoingVideoInfo.setVisibility(View.VISIBLE);
                            holder.outgoingVideoInfo.setVisibility(View.VISIBLE);
                            holder.outgoingVideoInfo.setBackgroundDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232824));
                        } else {
                            holder.outgoingDownloadLayout.setVisibility(View.GONE);
                            holder.outgoingVideoInfo.setVisibility(View.GONE);
                            holder.outgoingVideoInfo.setVisibility(View.GONE);
                        }
                    } else if (SmsMmsUtils.isUrlExpired(body)) {
                        holder.outgoingPlayIcon.setVisibility(View.VISIBLE);
                        holder.outgoingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232218));
                        holder.outgoingVideoInfo.setVisibility(View.VISIBLE);
                        holder.outgoingVideoInfo.setVisibility(View.VISIBLE);
                        holder.outgoingVideoInfo.setBackgroundDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232824));
                        holder.outgoingVideoInfo.setText(SmsMmsUtils.getJsonValue(body, "duration") + " - " + SmsMmsUtils.getJsonValue(body, "displaySize"));
                        new StringBuilder().append(SmsMmsUtils.getJsonValue(body, "duration")).append(" - ").append(SmsMmsUtils.getJsonValue(body, "displaySize"));
                        holder.outgoingDownloadIcon.setVisibility(View.VISIBLE);
                        holder.outgoingDownloadLayout.setVisibility(View.GONE);
                    } else {
                        holder.outgoingPlayIcon.setVisibility(View.VISIBLE);
                        holder.outgoingPlayIcon.setImageDrawable(VoopeeApplication.getAppContext().getResources().getDrawable(2131232215));
                        holder.outgoingDownloadIcon.setVisibility(View.GONE);
                        holder.outgoingDownloadLayout.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                    }
                    // Same download progress display as on the incoming side.
                    if (msgIds.get(messageId) != null && messageId.equals(msgIds.get(messageId))) {
                        if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.outgoingProgress.setIndeterminate(true);
                        } else {
                            holder.outgoingProgress.setIndeterminate(false);
                        }
                        holder.outgoingProgress.setVisibility(View.VISIBLE);
                        holder.outgoingCancelButton.setVisibility(View.VISIBLE);
                        holder.outgoingProgressText.setVisibility(View.VISIBLE);

                        String[] info = this.getDownloadProgress(SmsMmsUtils.getJsonValue(body, "url"));
                        if (info != null) {
                            holder.outgoingProgressText.setText(info[0]);
                            holder.outgoingProgress.setProgress(Integer.valueOf(info[1]).intValue());
                            holder.outgoingProgress.setMax(Integer.valueOf(info[2]));
                        } else if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.outgoingProgressText.setText(2131624317);
                        } else {
                            holder.outgoingProgressText.setText(2131624210);
                        }

                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                    } else {
                        holder.outgoingProgress.setVisibility(View.GONE);
                        holder.outgoingCancelButton.setVisibility(View.GONE);
                        holder.outgoingProgressText.setVisibility(View.GONE);
                    }
                } else {
                    holder.outgoingPlayIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadLayout.setVisibility(View.GONE);
                    holder.outgoingVideoInfo.setVisibility(View.GONE);
                    holder.outgoingVideoInfo.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);

                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                }

                // Same path rule as on the incoming side.
                if (imgUrl.equals("") || imgUrl.contains(".mp4")) {
                    holder.incomingImage.setVisibility(View.GONE);
                    holder.incomingPlayIcon.setVisibility(View.GONE);
                    holder.incomingDownloadIcon.setVisibility(View.GONE);
                    holder.incomingDownloadLayout.setVisibility(View.GONE);
                    holder.incomingProgress.setVisibility(View.GONE);
                    holder.incomingCancelButton.setVisibility(View.GONE);
                    holder.incomingProgressText.setVisibility(View.GONE);

                    holder.outgoingImage.setVisibility(View.GONE);
                    holder.outgoingPlayIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadIcon.setVisibility(View.GONE);
                    holder.outgoingDownloadLayout.setVisibility(View.GONE);
                    holder.outgoingProgress.setVisibility(View.GONE);
                    holder.outgoingCancelButton.setVisibility(View.GONE);
                    holder.outgoingProgressText.setVisibility(View.GONE);
                } else {
                    String imgTimer = body.contains("\"timer\"") ? SmsMmsUtils.getJsonValue(body, "timer") : "0";
                    if (!imgTimer.equals("7") && !imgTimer.equals("3")) {
                        imgTimer.equals("1");
                    }
                    if (showImage != 0) {
                        loadImageInto(imgUrl, imgTimer, holder.outgoingImage, false);
                        holder.outgoingText.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), Utils.dpToPx(8));
                    } else {
                        holder.outgoingText.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
                    }
                }

                holder.incomingAudioLayout.setVisibility(View.GONE);
                holder.outgoingAudioLayout.setVisibility(View.GONE);

                holder.incomingText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);

                holder.outgoingAudioLayout.setBackgroundResource(0);
                if (!text.toString().equals("") && !text.toString().equals("\n") && !SmsMmsUtils.isCaptionTimeout(body)) {
                    if (imgUrl.equals("") && StringUtils.isContactCard(body)) {
                        String contactName = SmsMmsUtils.getJsonValue(body, "dn");
                        String photo = SmsMmsUtils.getJsonValue(body, "photo");
                        holder.outgoingText.setVisibility(View.GONE);
                        holder.outgoingContactCard.setVisibility(View.VISIBLE);
                        holder.outgoingContactName.setText(contactName);
                        new StringBuilder("sharecontactdetails remote :: ").append(body).append("\n").append(contactName);
                        AvatarManager.loadAvatar(holder.outgoingContactPhoto, photo, "", (int) HalfPriceAndroidClientActivity.getInstance().getResources().getDimension(2131166106), (int) HalfPriceAndroidClientActivity.getInstance().getResources().getDimension(2131166106), false);
                    } else {
                        holder.outgoingText.setVisibility(View.VISIBLE);
                        holder.outgoingText.setText(text);
                    }
                } else {
                    holder.outgoingText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wires up the player layout and play button of a voice row. The background is first set from
     * the shared state. A row that is not playingMessageId is idle. A row that is playingMessageId
     * but whose player has stopped is idle and also clears the shared state. Only the playing row
     * gets the playing background and keeps the screen on. Both click handlers start or stop
     * playback and a countdown. Long presses open the menu for a media JSON built from the caption
     * and the file.
     */
    private void bindAudioPlayer(final File file, final String prefix, final ImageButton button, final LinearLayout layout, final String messageId, final TextView textView, long date, int threadId, int flags) {
        if (!ThreadAdapter.playingMessageId.equals(messageId)) {
            button.setBackgroundDrawable(this.idleBackground);
            button.setKeepScreenOn(false);
        } else if (!this.mediaPlayer.isPlaying()) {
            button.setBackgroundDrawable(this.idleBackground);
            button.setKeepScreenOn(false);
            ThreadAdapter.playingMessageId = "";
            ThreadAdapter.playingTimeText = "";
        } else {
            button.setBackgroundDrawable(this.playingBackground);
            button.setKeepScreenOn(true);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a call, or while a call resume is pending, a tap only shows a snackbar.
                if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                    // Every other tap marks the message read, whether it starts or stops playback.
                    NCEMessageServiceImpl.getInstance().markMessageRead("", messageId, true);
                    // A reference comparison with idleBackground picks the action: an idle button
                    // starts playback and any other background stops it.
                    if (button.getBackground() == ThreadAdapter.this.idleBackground) {
                        if (file.exists()) {
                            if (!ThreadAdapter.this.selectedMessages.contains(messageId)) {
                                new StringBuilder("list :: ").append(ThreadAdapter.this.selectedMessages).append("Click :: ").append(messageId);
                            }
                            // A selected message never starts playing, and a missing file shows a
                            // snackbar instead.
                            if (!ThreadAdapter.this.selectedMessages.contains(messageId)) {
                                // When another row is playing, this row takes over: its id becomes
                                // playingMessageId, the refresh turns the other row idle, and
                                // startAudio stops the old clip. When nothing else is playing,
                                // startAudio runs only if the player is idle, and the id is
                                // recorded afterwards.
                                if (!ThreadAdapter.playingMessageId.equals("") && !ThreadAdapter.playingMessageId.equals(messageId)) {
                                    button.setBackgroundDrawable(ThreadAdapter.this.playingBackground);
                                    button.setKeepScreenOn(true);
                                    ThreadAdapter.playingMessageId = messageId;
                                    ThreadAdapter.this.notifyDataSetChanged();
                                    ThreadAdapter.this.startAudio(file, button);
                                } else {
                                    button.setBackgroundDrawable(ThreadAdapter.this.playingBackground);
                                    button.setKeepScreenOn(true);
                                    if (!ThreadAdapter.this.mediaPlayer.isPlaying()) {
                                        ThreadAdapter.this.startAudio(file, button);
                                    }
                                    ThreadAdapter.playingMessageId = messageId;
                                }
                                // The old countdown is cancelled before a new one is built, so
                                // only one countdown runs.
                                ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                                // The countdown starts from the full duration. For example, 65,400
                                // ms gives 65 seconds, so minutes is 1 and seconds is 5, each
                                // passed through padTwoDigits. The minutes wrap at 60 because of
                                // the modulo.
                                ThreadAdapter.durationMs = ThreadAdapter.this.mediaPlayer.getDuration();
                                int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                textView.setText(ThreadAdapter.playingTimeText);
                                ThreadAdapter.this.notifyDataSetChanged();
                                // On each tick, while the player is playing and its position has
                                // not passed the duration, the task subtracts one second and
                                // redraws this row if it is still the playing one, then reposts
                                // itself one second later. Once playback has stopped, it shows the
                                // full duration once and clears the shared state, so the next bind
                                // shows the caption again. Starting from 5000 ms, the first tick
                                // sets durationMs to 4000.
                                ThreadAdapter.this.progressRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ThreadAdapter.this.mediaPlayer != null && ThreadAdapter.this.mediaPlayer.isPlaying() && ThreadAdapter.this.mediaPlayer.getCurrentPosition() <= ThreadAdapter.this.mediaPlayer.getDuration()) {
                                            new StringBuilder().append(ThreadAdapter.playingMessageId).append(" = ").append(messageId);
                                            if (ThreadAdapter.playingMessageId.equals(messageId)) {
                                                ThreadAdapter.durationMs = ThreadAdapter.durationMs - 1000;
                                                int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                                int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                                ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                                textView.setText(ThreadAdapter.playingTimeText);
                                                new StringBuilder("set textView ").append(ThreadAdapter.playingTimeText);
                                                ThreadAdapter.this.notifyDataSetChanged();
                                            }
                                            ThreadAdapter.this.progressHandler.postDelayed(ThreadAdapter.this.progressRunnable, 1000L);
                                        } else {
                                            ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                                            ThreadAdapter.durationMs = ThreadAdapter.this.mediaPlayer.getDuration();
                                            int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                            int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                            ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                            textView.setText(ThreadAdapter.playingTimeText);
                                            ThreadAdapter.this.notifyDataSetChanged();
                                            ThreadAdapter.playingMessageId = "";
                                            ThreadAdapter.playingTimeText = "";
                                        }
                                    }
                                };
                                ThreadAdapter.this.progressHandler.postDelayed(ThreadAdapter.this.progressRunnable, 1000L);
                            }
                        } else {
                            // Shown when the clip's file no longer exists on disk.
                            SnackBarManager.show(layout, "File is already deleted.");
                        }
                    } else {
                        // Stopping resets the button and stops the shared player. When the SIP
                        // service exists, it also gives up audio focus through the audioManager
                        // field. It then cancels the countdown and puts the caption back.
                        button.setBackgroundDrawable(ThreadAdapter.this.idleBackground);
                        button.setKeepScreenOn(false);
                        ThreadAdapter.this.mediaPlayer.stop();
                        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                            ThreadAdapter.this.audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                            SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped();
                        }
                        ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                        textView.setText(prefix);
                        ThreadAdapter.this.notifyDataSetChanged();
                        ThreadAdapter.playingMessageId = "";
                        ThreadAdapter.playingTimeText = "";
                    }
                } else {
                    SnackBarManager.show(layout, 2131624771);
                    boolean inCall = CallScreenActivity.isActive;
                }
            }
        });

        // The play button repeats the layout's handler, except that its countdown keeps ticking
        // only while the position is at least one second before the end, so it stops one tick
        // earlier.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                    NCEMessageServiceImpl.getInstance().markMessageRead("", messageId, true);
                    if (button.getBackground() == ThreadAdapter.this.idleBackground) {
                        if (file.exists()) {
                            if (!ThreadAdapter.this.selectedMessages.contains(messageId)) {
                                if (!ThreadAdapter.playingMessageId.equals("") && !ThreadAdapter.playingMessageId.equals(messageId)) {
                                    button.setBackgroundDrawable(ThreadAdapter.this.playingBackground);
                                    button.setKeepScreenOn(true);
                                    ThreadAdapter.playingMessageId = messageId;
                                    ThreadAdapter.this.notifyDataSetChanged();
                                    ThreadAdapter.this.startAudio(file, button);
                                } else {
                                    button.setBackgroundDrawable(ThreadAdapter.this.playingBackground);
                                    button.setKeepScreenOn(true);
                                    if (!ThreadAdapter.this.mediaPlayer.isPlaying()) {
                                        ThreadAdapter.this.startAudio(file, button);
                                    }
                                    ThreadAdapter.playingMessageId = messageId;
                                }
                                ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                                ThreadAdapter.durationMs = ThreadAdapter.this.mediaPlayer.getDuration();
                                int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                textView.setText(ThreadAdapter.playingTimeText);
                                ThreadAdapter.this.notifyDataSetChanged();
                                ThreadAdapter.this.progressRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ThreadAdapter.this.mediaPlayer != null && ThreadAdapter.this.mediaPlayer.isPlaying() && ThreadAdapter.this.mediaPlayer.getCurrentPosition() <= ThreadAdapter.this.mediaPlayer.getDuration() - 1000) {
                                            new StringBuilder().append(ThreadAdapter.playingMessageId).append(" = ").append(messageId);
                                            if (ThreadAdapter.playingMessageId.equals(messageId)) {
                                                ThreadAdapter.durationMs = ThreadAdapter.durationMs - 1000;
                                                int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                                int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                                ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                                textView.setText(ThreadAdapter.playingTimeText);
                                                new StringBuilder("set textView ").append(ThreadAdapter.playingTimeText);
                                                ThreadAdapter.this.notifyDataSetChanged();
                                            }
                                            ThreadAdapter.this.progressHandler.postDelayed(ThreadAdapter.this.progressRunnable, 1000L);
                                        } else {
                                            ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                                            ThreadAdapter.durationMs = ThreadAdapter.this.mediaPlayer.getDuration();
                                            int seconds = ThreadAdapter.durationMs / 1000 % 60;
                                            int minutes = ThreadAdapter.durationMs / 60000 % 60;
                                            ThreadAdapter.playingTimeText = Common.getInstance().padTwoDigits(minutes) + ":" + Common.getInstance().padTwoDigits(seconds);
                                            textView.setText(ThreadAdapter.playingTimeText);
                                            ThreadAdapter.this.notifyDataSetChanged();
                                            ThreadAdapter.playingMessageId = "";
                                            ThreadAdapter.playingTimeText = "";
                                        }
                                    }
                                };
                                ThreadAdapter.this.progressHandler.postDelayed(ThreadAdapter.this.progressRunnable, 1000L);
                            }
                        } else {
                            SnackBarManager.show(button, "File is already deleted.");
                        }
                    } else {
                        button.setBackgroundDrawable(ThreadAdapter.this.idleBackground);
                        button.setKeepScreenOn(false);
                        ThreadAdapter.this.mediaPlayer.stop();
                        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                            ThreadAdapter.this.audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                            SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped();
                        }
                        ThreadAdapter.this.progressHandler.removeCallbacks(ThreadAdapter.this.progressRunnable);
                        textView.setText(prefix);
                        ThreadAdapter.this.notifyDataSetChanged();
                        ThreadAdapter.playingMessageId = "";
                        ThreadAdapter.playingTimeText = "";
                    }
                } else {
                    SnackBarManager.show(button, 2131624771);
                    boolean inCall = CallScreenActivity.isActive;
                }
            }
        });

        // Long presses give CopyListener a media JSON rebuilt from the caption and the file path
        // with timer "0", marked as MMS with type 0, so the menu offers the voice options.
        layout.setOnLongClickListener(new CopyListener(SmsMmsUtils.createMediaJson(prefix, file.getPath(), "0", "", ""), 1, messageId, 0, this.simSlot, 0, date, threadId, flags));
        button.setOnLongClickListener(new CopyListener(SmsMmsUtils.createMediaJson(prefix, file.getPath(), "0", "", ""), 1, messageId, 0, this.simSlot, 0, date, threadId, flags));
    }

    /**
     * Moves a playing clip to another stream without losing its place. It reads the position, then
     * releases the player and replaces it with a new one on the same file and the chosen stream.
     * The new player is prepared, moved back to that position and started. Nothing happens when no
     * clip is playing, and an IOException leaves the new player unstarted.
     */
    public final void resumePlayback(boolean useVoiceStream) {
        HalfPriceAndroidClientActivity.getInstance().onPause();
        HalfPriceAndroidClientActivity.getInstance().onResume();
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            // The position is read before release, since a released player can no longer report
            // it.
            int currentPosition = this.mediaPlayer.getCurrentPosition();

            try {
                this.mediaPlayer.release();
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setDataSource(this.currentFile.getPath());
                // true selects STREAM_VOICE_CALL and false selects STREAM_MUSIC.
                // With useMusicStream true, the speaker button moves the clip to the voice-call
                // stream and then sets the flag to false.
                if (!useVoiceStream) {
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

                this.mediaPlayer.prepare();
                // The replacement player needs its own completion handler. It resets playButton,
                // which is the button of the last startAudio call, and clears the shared state.
                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Before resetting the button, the handler prepares media playback again
                        // when the call screen is not active, and restores the audio mode.
                        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null && !CallScreenActivity.isActive) {
                            SipManager.getInstance().getHalfPriceService().prepareMediaPlayback();
                        }

                        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                            SipManager.getInstance().getHalfPriceService().restoreAudioMode();
                        }

                        ThreadAdapter.this.playButton.setBackgroundDrawable(ThreadAdapter.this.idleBackground);
                        ThreadAdapter.this.playButton.setKeepScreenOn(false);
                        ThreadAdapter.this.notifyDataSetChanged();
                        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                            SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped();
                        }

                        ThreadAdapter.playingMessageId = "";
                        ThreadAdapter.playingTimeText = "";
                    }
                });
                // seekTo after prepare and before start makes playback continue from the saved
                // position.
                this.mediaPlayer.seekTo(currentPosition);
                this.mediaPlayer.start();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stops the shared player, resets the last play button and restores the audio mode.
     * playingMessageId and the countdown are left as they are. The next countdown tick and the
     * next bindAudioPlayer find a stopped player and clear them.
     */
    public final void stopPlayback() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
        }

        if (this.playButton != null) {
            this.playButton.setBackgroundDrawable(this.idleBackground);
            this.playButton.setKeepScreenOn(false);
        }
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().restoreAudioMode();
        }
    }

    /**
     * Runs the option tapped in the long-press dialog on the message held in the copy fields. The
     * choice is matched on the option's text, so an option built from a string resource reaches a
     * branch only when its text equals one of these literals. Forward Message and Forward Sticker
     * go to the last branch, and a label that matches nothing only closes the dialog. The options
     * dialog is dismissed after every branch except the early returns of Message Info.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        new StringBuilder("mDialogListview...").append(this.optionAdapter.items.get(position));

        String clip = this.optionAdapter.items.get(position);
        if (clip.equals("Copy Message")) {
            String text = this.copyMessageBody;
            // Below API 11 the older text ClipboardManager is used; newer systems get a plain-text
            // ClipData.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((ClipboardManager) VoopeeApplication.getAppContext().getSystemService("clipboard")).setText(text);
            } else {
                ((android.content.ClipboardManager) VoopeeApplication.getAppContext().getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("Copied Text", text));
            }
            this.optionsDialog.dismiss();
            SnackBarManager.show(view, "Copied message to clipboard.");
        } else if (clip.equals("Copy Message")) {
            this.optionsDialog.dismiss();
            String filename = SmsMmsUtils.getJsonValue(this.copyMessageBody, "path");
            if (!filename.contains("VOX_") && SmsMmsUtils.isVideoExtension(SmsMmsUtils.getFileExtension(SmsMmsUtils.getJsonValue(this.copyMessageBody, "url")))) {
                if (!Utils.fileExists(SmsMmsUtils.getJsonValue(this.copyMessageBody, "url").replace(Constants.videoDir, Constants.videosDir))) {
                    SnackBarManager.show(view, 2131624691);
                } else {
                    HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                    messagesManager.showRecipient(this.copyMessageBody, 1, "");
                }
            } else if (!Utils.fileExists(filename)) {
                SnackBarManager.show(view, 2131624691);
            } else if (filename.contains("m4a")) {
                try {
                    String voxPath = Constants.audioDir + "Voopee_VOX_" + Common.getInstance().getTimestamp() + ".mp4";
                    File vox = new File(voxPath);
                    NCEFileUtility.copyFile(new File(filename), vox);
                    String recipientBody = SmsMmsUtils.setJsonPath(this.copyMessageBody, vox.getAbsolutePath());
                    messagesManager.showRecipient(recipientBody, 1, "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                messagesManager.showRecipient(this.copyMessageBody, 1, "");
            }
        } else if (clip.equalsIgnoreCase("Delete")) {
            // Deletion runs on a worker thread: the media files first, then the stored message.
            // Outside group mode a second delete call follows when copyFlags is not zero.
            // copyMessageId must parse as an integer. The UI update is posted back to the main
            // activity.
            new Thread() {
                @Override
                public void run() {
                    NCEDeleteProcedure.deleteMedia(ThreadAdapter.this.copyMessageId);
                    NCEMessageServiceImpl.getInstance().deleteMessage(Integer.valueOf(ThreadAdapter.this.copyMessageId).intValue(), ThreadAdapter.this.copyFlags, ThreadAdapter.address, ThreadAdapter.this.copySubId, true, 0);

                    if (!ThreadAdapter.isGroupThread() && ThreadAdapter.this.copyFlags != 0) {
                        NCEMessageServiceImpl.getInstance().deleteMessage(Integer.valueOf(ThreadAdapter.this.copyMessageId).intValue(), ThreadAdapter.this.copyFlags, ThreadAdapter.address, ThreadAdapter.this.copySubId, false, 1);
                    }

                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ThreadAdapter.this.optionsDialog.dismiss();
                            ThreadAdapter.this.detailsView.restartSync();

                            final boolean group = ThreadAdapter.this.detailsView.messageThread.isGroup;
                            final String groupId = ThreadAdapter.this.detailsView.messageThread.groupId;
                            NCEMessageServiceImpl.getInstance().refreshThread(ThreadAdapter.address, groupId, false);

                            // A count of 1 is treated as the thread's last message. With an empty
                            // compose box the whole thread is deleted, its notification cancelled
                            // and the messages manager reset to state 1. Text in the box is saved
                            // as a draft instead.
                            if (ThreadAdapter.this.getCount() == 1) {
                                if (ThreadAdapter.this.detailsView.composeMessage.getText().toString().equals("")) {
                                    if (group) {
                                        NCEMessageServiceImpl.getInstance().deleteGroupThread(groupId, false);
                                    } else {
                                        NCEMessageServiceImpl.getInstance().deleteThread(ThreadAdapter.address, false);
                                    }

                                    SmsMmsUtils.cancelNotification(!group ? ThreadAdapter.address : groupId, group);
                                    ThreadAdapter.this.messagesManager.clearState();
                                    ThreadAdapter.this.messagesManager.setState(1);
                                } else {
                                    NCEMessageServiceImpl.getInstance().saveDraft(!group ? ThreadAdapter.address : groupId, ThreadAdapter.this.detailsView.composeMessage.getText().toString(), group);
                                }
                            }
                        }
                    });
                }
            }.start();
        } else if (!clip.equals("Forward Message") && !clip.equals("Forward Sticker")) {
            if (clip.equals("Save to My Sticker")) {
                // At most 36 saved stickers are allowed; at that count only a snackbar is shown.
                if (MyStickerTable.count() >= 36) {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackBarManager.show(view, 2131625231);
                        }
                    });
                } else {
                    String stickerPath;
                    // The candidate path is the sticker body itself. For an image it is the
                    // converted path cached under the image's JSON path, or the body when nothing
                    // is cached. The duplicate check compares this path.
                    if (isSticker(this.copyMessageBody) || (stickerPath = MessagesCache.getInstance().stickerPathCache.get(SmsMmsUtils.getJsonValue(this.copyMessageBody, "path"))) == null) {
                        stickerPath = this.copyMessageBody;
                    }
                    if (MyStickerTable.contains(stickerPath)) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarManager.show(view, "This sticker is already saved");
                            }
                        });
                    } else {
                        // An image is converted by BitmapUtils.prepareImageNoBitmap with 300 as
                        // its last argument, and element 1 of the result is stored as the sticker
                        // path and cached. When the conversion returns null, the candidate path
                        // from above is saved.
                        if (!isSticker(this.copyMessageBody)) {
                            String path = SmsMmsUtils.getJsonValue(this.copyMessageBody, "path");
                            Object[] stickerData = BitmapUtils.prepareImageNoBitmap(path, 0, null, false, 300);
                            if (stickerData != null) {
                                stickerPath = (String) stickerData[1];
                                MessagesCache.getInstance().stickerPathCache.put(path, stickerPath);
                            }
                        } else {
                            stickerPath = this.copyMessageBody;
                        }
                        MyStickerTable.insert(stickerPath, Common.getInstance().getTimestamp());
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarManager.show(view, 2131624028);
                                // The sticker pages refresh at once when the sticker bar and its
                                // grid are built. Otherwise CoolBarDialog.pendingRefresh asks for
                                // a refresh later.
                                if (ThreadAdapter.this.detailsView.stickerBarIcon != null && ThreadAdapter.this.detailsView.coolBarDialog != null && ThreadAdapter.this.detailsView.coolBarDialog.stickerGrid != null) {
                                    ThreadAdapter.this.detailsView.coolBarDialog.refreshPages();
                                } else {
                                    CoolBarDialog.pendingRefresh = true;
                                }
                            }
                        });
                    }
                    this.optionsDialog.dismiss();
                }
            } else if (clip.equals("Default Sound Output")) {
                // Both dialogs close before the sound-output chooser opens. A fragment transaction
                // refused with IllegalStateException is printed and skipped.
                if (this.optionsDialog.isShowing()) {
                    this.optionsDialog.dismiss();
                }

                if (this.infoDialog.isShowing()) {
                    this.infoDialog.dismiss();
                }

                try {
                    VoiceBubbleDialogFragment.newInstance().show(this.detailsView.getChildFragmentManager(), "threadAdapter");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (clip.equals("Send Again")) {
                new StringBuilder("copyId::").append(this.copyMessageId).append(" copyIsMms::").append(this.copyIsMms).append(" copyIsSticker::").append(this.copyIsSticker).append(" copyMessageBody ::").append(this.copyMessageBody);

                this.optionsDialog.dismiss();
                // Resending runs off the UI thread. A video needs both its path and url files,
                // while another MMS needs its path file and keeps a non-zero timer. A file sticker
                // resends its path, and text resends the body as the caption. A missing file shows
                // a snackbar. Rows whose status is not 128 or 6 are sent as new messages with no
                // id. Those two statuses go through postFailedMessage with the uuid read from the
                // database.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String url = "";
                        String timer = "0";
                        String caption;
                        String path;
                        int missing;
                        if (ThreadAdapter.this.copyIsMms == 1) {
                            if (SmsMmsUtils.isVideoThumbnail(ThreadAdapter.this.copyMessageBody)) {
                                caption = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "caption");
                                path = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "path");
                                url = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "url");
                                if (!new File(path).exists() || !new File(url).exists()) {
                                    timer = "0";
                                    missing = 1;
                                } else {
                                    missing = 0;
                                }
                            } else {
                                if (!SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "timer").equals("0")) {
                                    timer = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "timer");
                                }
                                caption = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "caption");
                                path = SmsMmsUtils.getJsonValue(ThreadAdapter.this.copyMessageBody, "path");
                                if (!new File(path).exists()) {
                                    missing = 1;
                                } else {
                                    missing = 0;
                                }
                            }
                        } else if (ThreadAdapter.this.copyIsSticker == 1 && !StickerParser.isSticker(ThreadAdapter.this.copyMessageBody)) {
                            caption = "";
                            path = ThreadAdapter.this.copyMessageBody;
                            timer = "0";
                            missing = 0;
                        } else {
                            caption = ThreadAdapter.this.copyMessageBody;
                            path = null;
                            timer = "0";
                            missing = 0;
                        }
                        if (missing != 0) {
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackBarManager.show(view, "The file that you are trying to resend is no longer available.");
                                }
                            });
                        } else if (ThreadAdapter.this.copyStatus != 128 && ThreadAdapter.this.copyStatus != 6) {
                            ThreadAdapter.this.detailsView.sendMessageWithDefaults(caption, ThreadAdapter.address, ThreadAdapter.this.copyIsSticker == 1, path, timer, url, "", false, "");
                        } else {
                            NCEMessageServiceImpl.getInstance();
                            // postFailedMessage receives copyFlags and copySubId in its threadId
                            // and flags positions.
                            ThreadAdapter.this.postFailedMessage(ThreadAdapter.this.copyMessageId, caption, ThreadAdapter.this.copyIsSticker == 1, path, timer,
                                    NCEMessageServiceImpl.queryColumn(new String[]{"uuid"}, "_id =" + ThreadAdapter.this.copyMessageId, null, null),
                                    url, ThreadAdapter.this.copyFlags, ThreadAdapter.this.copySubId);
                        }
                    }
                };

                new Thread(runnable).start();
            } else if (clip.equals("Message Info")) {
                new StringBuilder("info isMms :: ").append(this.copyIsMms);
                String direction = "";
                String dateLabel = "";
                // Message Info reads the stored row to fill the info dialog; the cursor is closed
                // in the finally block.
                Cursor info = NCEDatabase.getDatabase().rawQuery("select * from sms where _id = " + this.copyMessageId + " limit 1", null);
                String statusText;
                String messageKind;
                long messageDate;
                try {
                    if (info != null && info.moveToFirst()) {
                        new StringBuilder("COL_IS_STICKER::")
                                .append(info.getString(info.getColumnIndex("is_sticker")))
                                .append(" copyMessageBody::").append(this.copyMessageBody);
                        String path;
                        // Text rows hide the size fields, and contact cards among them are typed
                        // as MMS. Media rows show the size fields and measure the path, or the url
                        // for video thumbnails.
                        if (this.copyIsMms != 1 && !isSticker(this.copyMessageBody)) {
                            messageKind = StringUtils.isContactCard(this.copyMessageBody) ? "MMS"
                                    : VoopeeApplication.getAppContext().getString(2131625200);
                            this.sizeLabel.setVisibility(View.GONE);
                            this.sizeValueView.setVisibility(View.GONE);
                            path = "";
                        } else {
                            messageKind = "MMS";
                            this.sizeLabel.setVisibility(View.VISIBLE);
                            this.sizeValueView.setVisibility(View.VISIBLE);
                            this.sizeValueView.setText(2131625399);
                            path = SmsMmsUtils.getJsonValue(this.copyMessageBody, "path");
                            String timer = SmsMmsUtils.getJsonValue(this.copyMessageBody, "timer");
                            String errorMessage;
                            // The error text for a missing file depends on the video state,
                            // checked in the same order as in bindMediaContent.
                            if (path.contains("VID_THUMBNAIL")) {
                                path = SmsMmsUtils.getJsonValue(this.copyMessageBody, "url");
                                if (SmsMmsUtils.isVideoThumbnailTimeout(this.copyMessageBody)) {
                                    errorMessage = "Data is not yet dowloaded.";
                                } else if (SmsMmsUtils.isExpiredMedia(this.copyMessageBody)) {
                                    errorMessage = VoopeeApplication.getAppContext().getString(2131624253);
                                } else if (SmsMmsUtils.isUrlExpired(this.copyMessageBody)) {
                                    errorMessage = this.mContext.getString(2131624784);
                                } else {
                                    errorMessage = this.mContext.getString(2131624785);
                                }
                            } else {
                                errorMessage = "Image is already deleted.";
                            }
                            // A size is shown unless the timer is -1 or the message is a sticker.
                            // When no thumbnail can be decoded and the path is not audio or video,
                            // the error snackbar is shown and the method returns with the options
                            // dialog still open. An audio or video path whose file is gone also
                            // returns early.
                            if (!timer.equals("-1") && !isSticker(this.copyMessageBody)) {
                                if (BitmapUtils.decodeThumbnail(path) == null && !timer.equals("-1")) {
                                    if (!path.contains("VOX") && !path.contains(".mp4") && !path.contains(".m4a")
                                            && !SmsMmsUtils.isVideoExtension(SmsMmsUtils.getFileExtension(path))) {
                                        SnackBarManager.show(view, errorMessage);
                                        return;
                                    }
                                    File file = new File(path);
                                    this.sizeLabel.setText(" " + SmsMmsUtils.formatFileLength(file));
                                    if (!file.exists()) {
                                        SnackBarManager.show(view, "Video is already deleted.");
                                        return;
                                    }
                                } else {
                                    File file = new File(path);
                                    this.sizeLabel.setText(" " + SmsMmsUtils.formatByteSize(file.length()));
                                }
                            } else {
                                this.sizeLabel.setVisibility(View.GONE);
                                this.sizeValueView.setVisibility(View.GONE);
                            }
                        }
                        // Status 1 and any status not listed read as label K, and 2 gives M.
                        // Status 3 gives Y for a voice path, W for other media and U for text.
                        // Status 128, or a copied type of 5, gives S; 6 gives P; and 64 gives O.
                        int status = info.getInt(info.getColumnIndex("status"));
                        if (status != 1) {
                            if (status == 2) {
                                statusText = Constants.labelM;
                            } else if (status == 3) {
                                if (messageKind.equals("MMS")) {
                                    if (path.contains("VOX")) {
                                        statusText = Constants.labelY;
                                    } else {
                                        statusText = Constants.labelW;
                                    }
                                } else {
                                    statusText = Constants.labelU;
                                }
                            } else if (status == 128 || this.copyMessageType == 5) {
                                statusText = Constants.labelS;
                            } else if (status == 6) {
                                statusText = Constants.labelP;
                            } else if (status == 64) {
                                statusText = Constants.labelO;
                            } else {
                                statusText = Constants.labelK;
                            }
                        } else {
                            statusText = Constants.labelK;
                        }
                        messageDate = info.getLong(info.getColumnIndex("date"));
                        new Date(messageDate);
                        try {
                            // Type "1" is labelled as received and hides the sent fields; any
                            // other type is labelled as sent.
                            if (info.getString(info.getColumnIndex("type")).equals("1")) {
                                direction = HalfPriceAndroidClientActivity.getInstance().getString(2131624420);
                                dateLabel = "Received: ";
                                this.sentLabel.setVisibility(View.GONE);
                                this.sentValueView.setVisibility(View.GONE);
                            } else {
                                direction = VoopeeApplication.getAppContext().getString(2131625438);
                                dateLabel = "Sent: ";
                                this.sentLabel.setVisibility(View.VISIBLE);
                                this.sentValueView.setVisibility(View.VISIBLE);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        statusText = "";
                        messageKind = "";
                        dateLabel = "";
                        direction = "";
                        messageDate = 0L;
                    }
                } finally {
                    if (info != null) {
                        info.close();
                    }
                }

                // Group mode always labels the message as sent.
                if (Common.getInstance().isGroupMode()) {
                    direction = VoopeeApplication.getAppContext().getString(2131625438);
                    dateLabel = "Sent: ";
                    this.sentLabel.setVisibility(View.VISIBLE);
                    this.sentValueView.setVisibility(View.VISIBLE);
                }

                this.directionView.setText(direction);
                if (Common.getInstance().isGroupMode()) {
                    // Group senders come from the comma-separated recipients field. One name is
                    // shown as is. With more, the first name is ellipsized at 5 and followed by "
                    // and ", the count of the rest and a suffix. For example, three recipients
                    // give the first name, " and 2" and the suffix for 2.
                    String[] listContacts = this.detailsView.recipientsView.getText().toString().split(",");
                    if (listContacts.length == 1) {
                        this.senderView.setText(listContacts[0]);
                    } else {
                        this.senderView.setText(" " + StringUtils.ellipsize(listContacts[0], 5) + " and " + (listContacts.length - 1) + SmsMmsUtils.getOthersSuffix(listContacts.length - 1));
                    }
                } else {
                    this.senderView.setText(" " + this.detailsView.contactModel.displayName);
                }
                this.headerView.setText(HalfPriceAndroidClientActivity.getInstance().getString(2131625420) + " ");
                this.typeView.setText(" " + messageKind);
                this.sentValueView.setText("" + HalfPriceAndroidClientActivity.getInstance().getString(2131625408));
                // sentLabel receives the status text here, while sentValueView received a fixed
                // resource string just above.
                this.sentLabel.setText(" " + statusText);
                this.dateLabelView.setText(dateLabel);
                this.dateView.setText(" " + Utils.formatTime(messageDate, true));
                // The dialog is not shown while the activity is finishing, so it is never attached
                // to a window that is going away.
                if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                    this.infoDialog.show();
                }
                this.optionsDialog.dismiss();
            }
        } else {
            // Forwarding a video, meaning a url with a video extension and a path without VOX_,
            // needs its file at the url with videoDir replaced by videosDir. A non-empty path must
            // exist. An m4a file is copied to a new mp4 in the audio directory named with a
            // timestamp, and the copy's path goes into the forwarded body. Everything else is
            // forwarded unchanged.
            this.optionsDialog.dismiss();

            String filename = SmsMmsUtils.getJsonValue(this.copyMessageBody, "path");
            if (!filename.contains("VOX_") && SmsMmsUtils.isVideoExtension(SmsMmsUtils.getFileExtension(SmsMmsUtils.getJsonValue(this.copyMessageBody, "url")))) {
                if (!Utils.fileExists(SmsMmsUtils.getJsonValue(this.copyMessageBody, "url").replace(Constants.videoDir, Constants.videosDir))) {
                    SnackBarManager.show(view, 2131624691);
                } else {
                    HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                    messagesManager.showRecipient(this.copyMessageBody, 1, "");
                }
            } else if (!TextUtils.isEmpty(filename) && !Utils.fileExists(filename)) {
                SnackBarManager.show(view, 2131624691);
            } else if (filename.contains("m4a")) {
                try {
                    String voxPath = Constants.audioDir + "Voopee_VOX_" + Common.getInstance().getTimestamp() + ".mp4";
                    File vox = new File(voxPath);
                    NCEFileUtility.copyFile(new File(filename), vox);
                    String recipientBody = SmsMmsUtils.setJsonPath(this.copyMessageBody, vox.getAbsolutePath());
                    messagesManager.showRecipient(recipientBody, 1, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                messagesManager.showRecipient(this.copyMessageBody, 1, "");
            }
        }

        // Every branch that falls through ends here with the options dialog closed.
        this.optionsDialog.dismiss();
    }

    /**
     * The shared close-button id closes both dialogs; dismissing a dialog that is not showing has
     * no effect.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296523:
                this.optionsDialog.dismiss();
                this.infoDialog.dismiss();
                break;
            default:
                break;
        }
    }

    public void playVideo(String body, String messageId) {
        NCEMessageServiceImpl.getInstance().markMessageRead("", messageId, true);
        this.videoPlaying = true;
        try {
            if (SmsMmsUtils.isUrlNotHttp(body)) {
                stopPlayback();
                BitmapUtils.pickerOpened = true;
                NCESMSServiceImpl.getInstance().currentVideoUrl = "";
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse("file://" + SmsMmsUtils.getJsonValue(body, "url").replace(Constants.videoDir, Constants.videosDir)),
                        "video/*");
                HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 700);
            } else {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624785);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, "No apps can playback this video.");
        }
    }

    /**
     * Handles a tap on a video. A local file is played unless its url or media has expired. A
     * remote one is downloaded when the device is online. A download starts only when msgIds has
     * no entry for the message. The entry and a pending record are added at once, so a second tap
     * only shows the progress views. The progress views of the tapped side are shown and those of
     * the other side hidden.
     */
    public final void startVideoDownload(String body, String messageId, ViewHolder holder, boolean incoming) {
        new StringBuilder("msgId: ").append(messageId).append(", last: ")
                .append(this.cursor.moveToLast() ? String.valueOf(this.cursor.getLong(0)) : "");
        if (SmsMmsUtils.isUrlNotHttp(body)) {
            if (incoming) {
                holder.incomingProgress.setVisibility(View.GONE);
                holder.incomingCancelButton.setVisibility(View.GONE);
                holder.incomingProgressText.setVisibility(View.GONE);
            } else {
                holder.outgoingProgress.setVisibility(View.GONE);
                holder.outgoingCancelButton.setVisibility(View.GONE);
                holder.outgoingProgressText.setVisibility(View.GONE);
            }
            if (!SmsMmsUtils.isUrlExpired(body) && !SmsMmsUtils.isExpiredMedia(body)) {
                playVideo(body, messageId);
            } else if (SmsMmsUtils.isExpiredMedia(body)) {
                SnackBarManager.show(holder.incomingBubble, 2131624253);
            } else {
                SnackBarManager.show(holder.incomingBubble, 2131624784);
            }
        } else {
            MessagesCache.getInstance();
            List pending = MessagesCache.getPendingDownloads();
            MessagesCache.getInstance();
            Map<String, String> msgIds = MessagesCache.getDownloadingIds();
            TextView progressText;
            ProgressBar progressBar;
            if (incoming) {
                progressText = holder.incomingProgressText;
                progressBar = holder.incomingProgress;
            } else {
                progressText = holder.outgoingProgressText;
                progressBar = holder.outgoingProgress;
            }
            if (NetworkUtils.isOnline(VoopeeApplication.getAppContext())) {
                if (msgIds.get(messageId) == null) {
                    // The size argument is the size field when the body contains "size" and the
                    // field is not empty, otherwise "0". The holder's progress text and bar go to
                    // the task so it can update them.
                    NCESMSServiceImpl.getInstance()
                            .downloadVideo("", "", SmsMmsUtils.getJsonValue(body, "url"), 0L, progressText, progressBar,
                            body.contains("size") && !SmsMmsUtils.getJsonValue(body, "size").equals("") ? SmsMmsUtils.getJsonValue(body, "size") : "0",
                            false, null, true);
                    // The pending record joins the id and the body with a NUL character. For
                    // example, id 42 gives 42, then NUL, then the body.
                    pending.add(messageId + "\0" + body);
                    msgIds.put(messageId, messageId);
                }
                // This display step also runs for a download started earlier, so a repeat tap
                // refreshes the progress views from getDownloadProgress.
                if (msgIds.get(messageId) != null && messageId.equals(msgIds.get(messageId))) {
                    if (incoming) {
                        if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.incomingProgress.setIndeterminate(true);
                        } else {
                            holder.incomingProgress.setIndeterminate(false);
                        }
                        holder.incomingProgress.setVisibility(View.VISIBLE);
                        holder.incomingCancelButton.setVisibility(View.VISIBLE);
                        holder.incomingProgressText.setVisibility(View.VISIBLE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingVideoInfo.setVisibility(View.GONE);
                        holder.incomingDownloadIcon.setVisibility(View.GONE);
                        holder.incomingDownloadLayout.setVisibility(View.GONE);
                        String[] info = getDownloadProgress(SmsMmsUtils.getJsonValue(body, "url"));
                        if (info != null) {
                            holder.incomingProgressText.setText(info[0]);
                            holder.incomingProgress.setProgress(Integer.valueOf(info[1]).intValue());
                            holder.incomingProgress.setMax(Integer.valueOf(info[2]));
                        } else if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.incomingProgressText.setText(2131624317);
                        } else {
                            holder.incomingProgressText.setText(2131624210);
                        }
                        holder.outgoingProgress.setVisibility(View.GONE);
                        holder.outgoingCancelButton.setVisibility(View.GONE);
                        holder.outgoingProgressText.setVisibility(View.GONE);
                    } else {
                        if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.outgoingProgress.setIndeterminate(true);
                        } else {
                            holder.outgoingProgress.setIndeterminate(false);
                        }
                        holder.outgoingProgress.setVisibility(View.VISIBLE);
                        holder.outgoingCancelButton.setVisibility(View.VISIBLE);
                        holder.outgoingProgressText.setVisibility(View.VISIBLE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingVideoInfo.setVisibility(View.GONE);
                        holder.outgoingDownloadIcon.setVisibility(View.GONE);
                        holder.outgoingDownloadLayout.setVisibility(View.GONE);
                        String[] info = getDownloadProgress(SmsMmsUtils.getJsonValue(body, "url"));
                        if (info != null) {
                            holder.outgoingProgressText.setText(info[0]);
                            holder.outgoingProgress.setProgress(Integer.valueOf(info[1]).intValue());
                            holder.outgoingProgress.setMax(Integer.valueOf(info[2]));
                        } else if (SmsMmsUtils.isCaptionTimeout(body)) {
                            holder.outgoingProgressText.setText(2131624317);
                        } else {
                            holder.outgoingProgressText.setText(2131624210);
                        }
                        holder.incomingProgress.setVisibility(View.GONE);
                        holder.incomingCancelButton.setVisibility(View.GONE);
                        holder.incomingProgressText.setVisibility(View.GONE);
                    }
                }
            } else {
                // When offline, a tap only shows a snackbar and records nothing.
                SnackBarManager.show(holder.incomingProgress, "Cannot download video when offline.");
            }
        }
    }

    /**
     * Reads a running download's progress and returns it as three strings: the label, the bar
     * progress and the bar max. The task's totalSize must have the form of a number, a space and a
     * unit; without a space the task's own views go indeterminate and null is returned. KB totals
     * measure progress in bytes divided by 100 with divisor 1. MB totals use the same units
     * divided by 1000. Any parse failure is printed and returns null. The method also writes the
     * values to the task's views and refreshes the list.
     */
    private String[] getDownloadProgress(String url) {
        DecimalFormat format = new DecimalFormat("#.00");
        String zeroPrefix = "0";
        if (NCESMSServiceImpl.getInstance().getDownloadTask(url) != null) {
            NCESMSServiceImpl.HttpPostVideoDownloadAsyncTask task = NCESMSServiceImpl.getInstance().getDownloadTask(url);
            if (task != null) {
                TextView progressText = task.progressText;
                ProgressBar progressBar = task.progressBar;
                new StringBuilder("update progress:: size --> ").append(task.totalSize)
                        .append(" TextView != null --> ").append(String.valueOf(task.progressText != null))
                        .append(" Progressbar != null --> ").append(String.valueOf(task.progressBar != null));
                if (!task.totalSize.contains(" ") || task.totalSize.split(" ").length <= 1) {
                    if (progressText != null) {
                        progressText.setText(2131624317);
                    }
                    if (progressBar != null) {
                        progressBar.setIndeterminate(true);
                    }
                    return null;
                }
                try {
                    double downloaded;
                    int divisor;
                    String unit;
                    if (task.totalSize.split(" ")[1].equals("KB")) {
                        // For a KB total, the downloaded amount is the number before the first
                        // space of the text formatByteSize returns. For an MB total it is the byte
                        // count divided by 1,048,576.
                        downloaded = Double.parseDouble(SmsMmsUtils.formatByteSize((long) task.downloadedBytes).split(" ")[0]);
                        divisor = 1;
                        unit = " KB";
                    } else {
                        downloaded = Double.parseDouble(String.valueOf(task.downloadedBytes / Math.pow(1024.0, 2.0)));
                        divisor = 1000;
                        unit = " MB";
                    }
                    // A comma decimal separator is accepted: "1,50 MB" parses as 1.5.
                    double total = Double.parseDouble(task.totalSize.split(" ")[0].replace(",", "."));
                    // The downloaded amount is capped at the total, so the label never shows more
                    // than the size.
                    if (downloaded >= total) {
                        downloaded = total;
                    }
                    // DecimalFormat "#.00" prints 0.5 as .50, so amounts under 1 get a leading "0"
                    // and read 0.50.
                    String prefix = downloaded >= 1.0 ? "" : zeroPrefix;
                    // Bar progress is bytes / 100, divided by 1000 for MB, and the max is ten
                    // times the total. For example, 2,621,440 bytes of "5.00 MB" gives 26214 /
                    // 1000 = 26 on a max of 50. The product is computed in long so it does not
                    // wrap for large downloads.
                    int percent = (int) (task.downloadedBytes * 100L / 10000);
                    // KB example: 409,600 bytes of "800 KB" give progress 4096 on a max of 8000.
                    String[] progress = {new StringBuilder(VoopeeApplication.getAppContext().getString(2131624313)).append(prefix).append(format.format(downloaded))
                            .append(unit).append(" of ").append(task.totalSize).toString(), String.valueOf(percent / divisor),
                            String.valueOf((int) (10.0 * total))};
                    progressText.setText(progress[0]);
                    progressBar.setProgress(Integer.valueOf(progress[1]).intValue());
                    progressBar.setMax(Integer.valueOf(progress[2]));
                    notifyDataSetChanged();
                    return progress;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same calculation as getDownloadProgress, for an upload task looked up by uuid part and with
     * an "Uploading " label. Without a size it can use, the task's text becomes a resource string
     * and its bar goes indeterminate. For example, 1,048,576 bytes of "2.00 MB" read "Uploading
     * 1.00 MB of 2.00 MB", with progress 10 on a max of 20.
     */
    private String[] getUploadProgress(String uuid) {
        DecimalFormat format = new DecimalFormat("#.00");
        if (NCESMSServiceImpl.getInstance().getUploadTask(uuid) != null) {
            NCESMSServiceImpl.HttpPostUploadVideoAsyncTask task = NCESMSServiceImpl.getInstance().getUploadTask(uuid);
            if (task != null) {
                TextView progressText = task.progressText;
                ProgressBar progressBar = task.progressBar;
                if (task.totalSize.contains(" ") && task.totalSize.split(" ").length > 1) {
                    try {
                        double uploaded;
                        int divisor;
                        String unit;
                        if (task.totalSize.split(" ")[1].equals("KB")) {
                            uploaded = Double.parseDouble(SmsMmsUtils.formatByteSize((long) task.uploadedBytes).split(" ")[0]);
                            divisor = 1;
                            unit = " KB";
                        } else {
                            uploaded = Double.parseDouble(String.valueOf(task.uploadedBytes / Math.pow(1024.0, 2.0)));
                            divisor = 1000;
                            unit = " MB";
                        }
                        double total = Double.parseDouble(task.totalSize.split(" ")[0].replace(",", "."));
                        if (uploaded >= total) {
                            uploaded = total;
                        }
                        String prefix = uploaded >= 1.0 ? "" : "0";
                        int percent = task.uploadedBytes * 100 / 10000;
                        String[] progress = {new StringBuilder("Uploading ").append(prefix).append(format.format(uploaded))
                                .append(unit).append(" of ").append(task.totalSize).toString(), String.valueOf(percent / divisor),
                                String.valueOf((int) (10.0 * total))};
                        progressText.setText(progress[0]);
                        progressBar.setProgress(Integer.valueOf(progress[1]).intValue());
                        progressBar.setMax(Integer.valueOf(progress[2]));
                        notifyDataSetChanged();
                        return progress;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                if (progressText != null) {
                    progressText.setText(2131625423);
                }
                if (progressBar != null) {
                    progressBar.setIndeterminate(true);
                }
            }
        }
        return null;
    }

    /**
     * Shows the checkbox as checked or unchecked by swapping its button drawable according to
     * selectedMessages; the box's own checked state is not changed.
     */
    private void setSelectionDrawable(CheckBox box, String messageId) {
        if (!selectedMessages.contains(messageId)) {
            box.setButtonDrawable(uncheckedDrawable);
        } else {
            box.setButtonDrawable(checkedDrawable);
        }
    }

    /**
     * View references of one row, built in newView and stored as the row's tag. Most widgets come
     * as an incoming and an outgoing copy. Each bind shows one side and hides the other, so the
     * fields stay public for the binders and listeners that reset them.
     */
    public static class ViewHolder {
        public TextView timeText;
        public ImageView incomingImage;
        public ImageView incomingPlayIcon;
        public TextView incomingText;
        public ImageView outgoingImage;
        public ImageView outgoingPlayIcon;
        public TextView outgoingText;
        public TextView senderText;
        public LinearLayout incomingBubble;
        public TextView statusText;
        public Button localRetryButton;
        public Button remoteRetryButton;
        public LinearLayout outgoingBubble;
        public View incomingAudioLayout;
        public View outgoingAudioLayout;
        public ImageButton incomingPlayButton;
        public ImageButton outgoingPlayButton;
        public TextView incomingAudioDuration;
        public TextView outgoingAudioDuration;
        public ImageButton incomingSpeakerButton;
        public ImageButton outgoingSpeakerButton;
        public CheckBox incomingCheckBox;
        public CheckBox outgoingCheckBox;
        public LinearLayout incomingAudioPlayer;
        public LinearLayout outgoingAudioPlayer;
        public LinearLayout incomingSpeakerLayout;
        public LinearLayout outgoingSpeakerLayout;
        public ProgressBar incomingProgress;
        public ProgressBar outgoingProgress;
        public OptimizedImageButton incomingCancelButton;
        public OptimizedImageButton outgoingCancelButton;
        public ImageView incomingDownloadIcon;
        public ImageView outgoingDownloadIcon;
        public TextView incomingProgressText;
        public TextView outgoingProgressText;
        public TextView incomingVideoInfo;
        public TextView outgoingVideoInfo;
        public LinearLayout incomingDownloadLayout;
        public LinearLayout outgoingDownloadLayout;
        public LinearLayout voicemailLabel;
        public LinearLayout balanceLabel;
        public View incomingContactCard;
        public View outgoingContactCard;
        public ImageView incomingContactPhoto;
        public TextView incomingContactName;
        public ImageView outgoingContactPhoto;
        public TextView outgoingContactName;

        /**
         * Parameters are positional and must follow the order of the findViewById calls in
         * newView. The two contact cards arrive as LinearLayout and are stored as View.
         */
        ViewHolder(TextView timeText, ImageView incomingImage, ImageView incomingPlayIcon, TextView incomingText,
                ImageView outgoingImage, ImageView outgoingPlayIcon, TextView outgoingText, TextView senderText,
                LinearLayout incomingBubble, TextView statusText, Button localRetryButton, Button remoteRetryButton,
                LinearLayout outgoingBubble, View incomingAudioLayout, View outgoingAudioLayout,
                ImageButton incomingPlayButton, ImageButton outgoingPlayButton, TextView incomingAudioDuration,
                TextView outgoingAudioDuration, ImageButton incomingSpeakerButton, ImageButton outgoingSpeakerButton,
                CheckBox incomingCheckBox, CheckBox outgoingCheckBox, LinearLayout incomingAudioPlayer,
                LinearLayout outgoingAudioPlayer, LinearLayout incomingSpeakerLayout, LinearLayout outgoingSpeakerLayout,
                ProgressBar incomingProgress, ProgressBar outgoingProgress, OptimizedImageButton incomingCancelButton,
                OptimizedImageButton outgoingCancelButton, ImageView incomingDownloadIcon, ImageView outgoingDownloadIcon,
                TextView incomingProgressText, TextView outgoingProgressText, TextView incomingVideoInfo,
                TextView outgoingVideoInfo, LinearLayout incomingDownloadLayout, LinearLayout outgoingDownloadLayout,
                LinearLayout voicemailLabel, LinearLayout balanceLabel, LinearLayout incomingContactCard,
                LinearLayout outgoingContactCard, ImageView incomingContactPhoto, TextView incomingContactName,
                ImageView outgoingContactPhoto, TextView outgoingContactName) {
            this.timeText = timeText;
            this.incomingImage = incomingImage;
            this.incomingPlayIcon = incomingPlayIcon;
            this.incomingText = incomingText;
            this.outgoingImage = outgoingImage;
            this.outgoingPlayIcon = outgoingPlayIcon;
            this.outgoingText = outgoingText;
            this.senderText = senderText;
            this.incomingBubble = incomingBubble;
            this.statusText = statusText;
            this.localRetryButton = localRetryButton;
            this.remoteRetryButton = remoteRetryButton;
            this.outgoingBubble = outgoingBubble;
            this.incomingAudioLayout = incomingAudioLayout;
            this.outgoingAudioLayout = outgoingAudioLayout;
            this.incomingPlayButton = incomingPlayButton;
            this.outgoingPlayButton = outgoingPlayButton;
            this.incomingAudioDuration = incomingAudioDuration;
            this.outgoingAudioDuration = outgoingAudioDuration;
            this.incomingSpeakerButton = incomingSpeakerButton;
            this.outgoingSpeakerButton = outgoingSpeakerButton;
            this.incomingCheckBox = incomingCheckBox;
            this.outgoingCheckBox = outgoingCheckBox;
            this.incomingAudioPlayer = incomingAudioPlayer;
            this.outgoingAudioPlayer = outgoingAudioPlayer;
            this.incomingSpeakerLayout = incomingSpeakerLayout;
            this.outgoingSpeakerLayout = outgoingSpeakerLayout;
            this.incomingProgress = incomingProgress;
            this.outgoingProgress = outgoingProgress;
            this.incomingCancelButton = incomingCancelButton;
            this.outgoingCancelButton = outgoingCancelButton;
            this.incomingDownloadIcon = incomingDownloadIcon;
            this.outgoingDownloadIcon = outgoingDownloadIcon;
            this.incomingProgressText = incomingProgressText;
            this.outgoingProgressText = outgoingProgressText;
            this.incomingVideoInfo = incomingVideoInfo;
            this.outgoingVideoInfo = outgoingVideoInfo;
            this.incomingDownloadLayout = incomingDownloadLayout;
            this.outgoingDownloadLayout = outgoingDownloadLayout;
            this.voicemailLabel = voicemailLabel;
            this.balanceLabel = balanceLabel;
            this.incomingContactCard = incomingContactCard;
            this.outgoingContactCard = outgoingContactCard;
            this.incomingContactPhoto = incomingContactPhoto;
            this.incomingContactName = incomingContactName;
            this.outgoingContactPhoto = outgoingContactPhoto;
            this.outgoingContactName = outgoingContactName;
        }
    }

    /**
     * Long-press handler that holds a snapshot of one message. onLongClick stops any voice clip
     * and copies the snapshot into the adapter's copy fields. It reads the row's date and type for
     * the dialog subtitle, builds the option list for the kind of message and shows the options
     * dialog, whose taps go to onItemClick. A timed incoming image opens the full-screen viewer
     * instead. Selection mode or an empty body shows nothing.
     */
    final class CopyListener implements View.OnLongClickListener {
        private final String messageBody;
        private final int isMms;
        private final String messageId;
        /**
         * 1 marks a sticker snapshot, as bindSimpleView creates it; the value becomes
         * copyIsSticker.
         */
        private final int mediaKind;
        /**
         * The column-8 value of the row, later copyStatus.
         */
        private final int status;
        private final int messageType;
        private long date;
        private final int threadId;
        private final int flags;

        CopyListener(String body, int isMms, String messageId, int mediaKind, int status, int messageType, long date, int threadId, int flags) {
            // Only the text before the first NUL is kept; for example hi\0x is stored as hi. The
            // body must not be null.
            this.messageBody = body.toString().contains("\0") && body.toString().split("\0")[0] != null ? body.toString().split("\0")[0] : body;
            this.isMms = isMms;
            this.messageId = messageId;
            this.mediaKind = mediaKind;
            this.status = status;
            this.messageType = messageType;
            this.date = date;
            this.threadId = threadId;
            this.flags = flags;
        }

        @Override
        public final boolean onLongClick(View view) {
            ArrayList<String> options = new ArrayList<>();
            // The flag is raised first so that TouchListener swallows the finger lift that ends
            // this press.
            ThreadAdapter.this.contextMenuOpen = true;
            // A playing clip is stopped before the menu opens.
            if (ThreadAdapter.this.mediaPlayer != null && ThreadAdapter.this.mediaPlayer.isPlaying()) {
                ThreadAdapter.this.stopPlayback();
            }
            ThreadAdapter.this.copyMessageBody = this.messageBody;
            ThreadAdapter.this.copyMessageId = this.messageId;
            ThreadAdapter.this.copyIsMms = this.isMms;
            ThreadAdapter.this.copyIsSticker = this.mediaKind;
            ThreadAdapter.this.copyStatus = this.status;
            ThreadAdapter.this.copyMessageType = this.messageType;
            ThreadAdapter.this.copyDate = this.date;
            ThreadAdapter.this.copyFlags = this.threadId;
            ThreadAdapter.this.copySubId = this.flags;
            // The stored row gives the date and direction for the subtitle. Type "1" reads
            // "Received: " and hides the info dialog's sent fields, and any other type reads
            // "Sent: ". A missing row leaves the prefix empty and the date 0.
            Cursor cur = NCEDatabase.getDatabase().rawQuery("Select * from sms where _id = " + ThreadAdapter.this.copyMessageId + " LIMIT 1", null);

            String descriptionText = "";
            long messageDate = 0L;
            try {
                if (cur != null && cur.moveToFirst()) {
                    messageDate = cur.getLong(cur.getColumnIndex("date"));
                    if (cur.getString(cur.getColumnIndex("type")).equals("1")) {
                        descriptionText = "Received: ";
                        ThreadAdapter.this.sentLabel.setVisibility(View.GONE);
                        ThreadAdapter.this.sentValueView.setVisibility(View.GONE);
                    } else {
                        descriptionText = "Sent: ";
                        ThreadAdapter.this.sentLabel.setVisibility(View.VISIBLE);
                        ThreadAdapter.this.sentValueView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            ThreadAdapter.this.dialogSubtitle.setText(descriptionText + " " + Utils.formatTime(messageDate, true));
            ThreadAdapter.this.dialogSubtitle.setGravity(Gravity.CENTER);
            ThreadAdapter.this.dialogTitle.setVisibility(View.GONE);
            // In selection mode, or for an empty body, nothing is shown and the press is not
            // consumed.
            if (!ThreadAdapter.this.selectionMode) {
                if (ThreadAdapter.this.optionsDialog == null) {
                    ThreadAdapter.this.createDialogs();
                }
                new StringBuilder("copying ... ").append(this.messageBody);
                new StringBuilder("messageType::").append(messageType).append(" status::").append(status);
                new StringBuilder("copyMessageBody::").append(ThreadAdapter.this.copyMessageBody);
                if (this.messageBody != null && !"".equals(this.messageBody)) {
                    String body = ThreadAdapter.this.copyMessageBody;
                    if (this.isMms == 1) {
                        // A timed image with timer 7, 3 or 1 on an incoming row is marked read and
                        // opened full screen instead of showing the menu, except when its status
                        // is 64. The display time is the timer in milliseconds, with 1 raised to
                        // 2000 ms, so 3 gives 3000 and 1 gives 2000. The remaining time saved in
                        // Prefs for this id is sent, with that display time as the default.
                        if ((SmsMmsUtils.getJsonValue(body, "timer").equals("7")
                                || SmsMmsUtils.getJsonValue(body, "timer").equals("3")
                                || SmsMmsUtils.getJsonValue(body, "timer").equals("1")) && this.messageType == 1) {
                            NCEMessageServiceImpl.getInstance().markMessageRead("", ThreadAdapter.this.copyMessageId, true);
                            long timerMs = Integer.parseInt(SmsMmsUtils.getJsonValue(body, "timer")) * 1000;
                            long duration = timerMs == 1000L ? 2000L : timerMs;
                            Context context = ThreadAdapter.this.mContext;
                            long remainingTime = Prefs.getLong2(ThreadAdapter.this.copyMessageId, duration);
                            String messagePath = SmsMmsUtils.getJsonValue(body, "path");
                            new StringBuilder("Timer Long Press ").append(SmsMmsUtils.getJsonValue(body, "timer"));
                            Intent intent = new Intent(view.getContext(), FullScreenViewActivity.class);
                            intent.putExtra("path", ThreadAdapter.collectMessagePaths());
                            intent.putExtra("position", messagePath);
                            intent.putExtra("caption", ThreadAdapter.captions);
                            intent.putExtra("msgId", ThreadAdapter.this.copyMessageId);
                            intent.putExtra("body", body);
                            intent.putExtra("remainingTime", remainingTime);
                            intent.putExtra("messageType", this.messageType);
                            if (this.status != 64) {
                                view.getContext().startActivity(intent);
                            }
                            ThreadAdapter.captions.clear();
                            return false;
                        }
                        options.clear();
                        // && binds tighter than ||, so any timer other than -1 adds the first
                        // option on its own. A -1 timer adds it only for a video thumbnail whose
                        // url contains neither Expired nor http.
                        if (!SmsMmsUtils.getJsonValue(body, "timer").equals("-1")
                                || SmsMmsUtils.isVideoThumbnail(body)
                                && !SmsMmsUtils.getJsonValue(body, "url").contains("Expired")
                                && SmsMmsUtils.getJsonValue(body, "path").contains("VID_THUMBNAIL")
                                && !SmsMmsUtils.getJsonValue(body, "url").contains("http")) {
                            options.add(ThreadAdapter.this.mContext.getString(2131625334));
                            new StringBuilder("URL :: ").append(!SmsMmsUtils.getJsonValue(body, "url").contains("http"));
                            // Save to My Sticker is offered for untimed images whose path carries
                            // either casing of the IMG file prefix, never for video thumbnails.
                            if ((SmsMmsUtils.getJsonValue(body, "path").contains("Voopee_IMG_")
                                    || SmsMmsUtils.getJsonValue(body, "path").contains("voopee_IMG_"))
                                    && !SmsMmsUtils.isVideoThumbnail(body)
                                    && SmsMmsUtils.getJsonValue(body, "timer").equals("0")) {
                                options.add("Save to My Sticker");
                            }
                        }
                        // Voice files get an extra option from a string resource.
                        if (SmsMmsUtils.getJsonValue(body, "path").contains("Voopee_VOX_")
                                || SmsMmsUtils.getJsonValue(body, "path").contains("m4a")) {
                            options.add(VoopeeApplication.getAppContext().getString(2131624266));
                        }
                    } else if (this.isMms == 0 && this.mediaKind == 0 && !StringUtils.isContactCard(body)) {
                        options.clear();
                        options.add(VoopeeApplication.getAppContext().getString(2131625319));
                        options.add("Forward Message");
                    } else if (this.mediaKind == 1) {
                        options.clear();
                        options.add(VoopeeApplication.getAppContext().getString(2131625335));
                        if (body.contains(Constants.stickersDir) && new File(body).exists()
                                && (this.messageType == 1 || this.messageType != 1 && !MyStickerTable.contains(body))) {
                            options.add("Save to My Sticker");
                        }
                    }
                    // Send Again requires the subtitle prefix built above to contain
                    // Constants.labelK, and is never offered for contact cards.
                    if (descriptionText.contains(Constants.labelK) && !StringUtils.isContactCard(body)) {
                        options.add("Send Again");
                    }
                    // A video whose url is still http loses the first option again.
                    if (SmsMmsUtils.isVideoThumbnail(body)
                            && SmsMmsUtils.getJsonValue(body, "url").contains("http")
                            && !StringUtils.isContactCard(body)) {
                        options.remove(VoopeeApplication.getAppContext().getString(2131625334));
                    }
                    // Two resource options are always added last.
                    options.add(VoopeeApplication.getAppContext().getString(2131624270));
                    options.add(VoopeeApplication.getAppContext().getString(2131624613));
                    // A new adapter for each press keeps onItemClick's position lookup in step
                    // with the list just shown.
                    ThreadAdapter.this.optionAdapter = new ListviewOptionAdapter(HalfPriceAndroidClientActivity.getInstance(), options);
                    ThreadAdapter.this.optionList.setAdapter(ThreadAdapter.this.optionAdapter);
                    // The dialog is shown only while the activity is not finishing, and the
                    // keyboard is hidden afterwards.
                    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                        ThreadAdapter.this.optionsDialog.show();
                    }
                    Common.getInstance();
                    Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                }
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * Guards a tappable part of the bubble against the click that would otherwise follow a long
     * press.
     */
    final class TouchListener implements View.OnTouchListener {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            boolean handled;
            // After a long press opened the menu, the next ACTION_UP is consumed and the flag
            // cleared.
            if (event.getAction() == MotionEvent.ACTION_UP && ThreadAdapter.this.contextMenuOpen) {
                ThreadAdapter.this.contextMenuOpen = false;
                handled = true;
            } else {
                // ACTION_DOWN clears a flag left over from an earlier press, so it cannot
                // swallow a later tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ThreadAdapter.this.contextMenuOpen = false;
                }
                // Other events go to the view's own onTouchEvent, and its result is returned, so
                // the view handles each event once. A swallowed ACTION_UP never reaches the view,
                // so no click fires.
                handled = view.onTouchEvent(event);
            }
            return handled;
        }
    }
}
