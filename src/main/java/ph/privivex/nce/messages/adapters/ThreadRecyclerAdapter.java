/*
 * Shows one conversation as a RecyclerView list, one bubble per Message, with a row layout chosen
 * from each body by getItemViewType. onBindViewHolder fills every row through common, which wires
 * taps, long presses, the selection checkbox and the send status, and then fills the parts
 * specific to its type. Selection, the playing voice clip and its countdown text live in static
 * fields, so every instance of this adapter sees the same state, and each change to them is
 * followed by notifyDataSetChanged so rows are drawn again. Picture taps build the viewer's list
 * through viewerItems and ThreadAdapter.captions, and video taps go through startVideoDownload,
 * which either plays a file already on the phone or starts one tracked download.
 */
package ph.privivex.nce.messages.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import butterknife.ButterKnife;
import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;
import ph.privivex.commons.ui.widget.InertCheckBox;
import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.customviews.OptimizedImageButton;
import ph.privivex.nce.customviews.RobotoTextView;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.FullScreenViewActivity;
import ph.privivex.nce.messages.Message;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.stickers.Sticker;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * The bubbles of the open conversation on its RecyclerView, one row a message: text, picture
 * (and sticker), video, voice clip or shared contact. The playing voice clip, its countdown and
 * the shared playback settings are held in statics, as in ThreadAdapter, the cursor adapter of
 * the same screen whose message paths and viewer it uses.
 */
public class ThreadRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * TYPE_STICKER reuses the picture layout, and any code not listed gets the text layout.
     */
    static final int TYPE_SMS = 0;
    static final int TYPE_IMAGE = 1;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_VOICE = 3;
    static final int TYPE_SHARE_CONTACT = 4;
    static final int TYPE_STICKER = 5;

    /** Key of the playing voice clip; "" when none plays. */
    public static String defaultValue = "";
    /** Remaining time text of the playing clip. */
    public static String draftSearch = "";
    /** Remaining time of the playing clip in milliseconds. */
    public static int pendingCounter = 0;
    /** Voice clips play through the loudspeaker when true, the earpiece when false. */
    public static boolean enabled = true;
    /** Address of the conversation shown. */
    public static String currentAddress = "";
    /**
     * Set only through setPlayingUrl, which turns null into "", so it is never null.
     */
    private static String playingUrl = "";
    /**
     * Static, so a selection survives a new adapter instance; every method here that changes it
     * changes selectedPaths the same way, keeping the two lists equal.
     */
    private static final List<String> selectedItems = new ArrayList<>();
    private static final List<String> selectedPaths = new ArrayList<>();

    public final Context context;
    public SMSDetailsView detailsView;
    public List<Message> items = new ArrayList<>();
    /**
     * The same list object as selectedItems, not a copy, so changes through either name show in
     * both.
     */
    public final List<String> selectedIds = selectedItems;
    /**
     * Shows the row checkboxes and turns taps into selection toggles in handleMessageClick.
     */
    public boolean multiSelect;
    public boolean isDownloading;
    public boolean isBusy;
    public boolean goToGroupDetails;
    public Dialog selectionDialog;

    /**
     * One player per adapter, reused for every clip: startPlayback stops and resets it before
     * loading the next file.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public AudioManager audioManager;
    /**
     * Bound to the main looper so posted runnables can touch views; progressRunnable is removed
     * from it whenever playback stops or fails.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable progressRunnable;
    public final EventBus eventBus = EventBus.getDefault();
    public Drawable defaultBackground;
    public Drawable deliveredIcon;
    /** Plays a video as the cursor adapter of this screen does: in the phone's video player. */
    private final ThreadAdapter videoPlayer = new ThreadAdapter();

    /**
     * A null list keeps the empty list made by the field initializer, so getItemCount and
     * onBindViewHolder never see null from here.
     */
    public ThreadRecyclerAdapter(Context context, List<Message> messages) {
        this.context = context;
        if (messages != null) {
            this.items = messages;
        }
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // defaultBackground holds the play icon and deliveredIcon the pause icon; voice rows swap
        // between them.
        this.defaultBackground = ContextCompat.getDrawable(context, R.drawable.ic_play);
        this.deliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause);
        // detailsView stays null when the main activity or its messages manager is not yet
        // created, and isGroup then answers false.
        if (HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
            this.detailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
        }
    }

    /**
     * A null list becomes an empty one, and currentAddress is refreshed so pictures without an
     * address can fall back to it.
     */
    public final void setMessages(List<Message> messages) {
        this.items = messages != null ? messages : new ArrayList<Message>();
        if (detailsView != null) {
            currentAddress = detailsView.getCurrentAddress();
        }
        notifyDataSetChanged();
    }

    public static List<String> getSelectedItems() {
        return selectedItems;
    }

    /** The ids of the selected messages, as the delete task takes them. */
    public static List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public static void setPlayingUrl(String url) {
        playingUrl = url != null ? url : "";
    }

    /**
     * Each link of the chain is checked, so a missing view or thread counts as a one-to-one
     * conversation.
     */
    public final boolean isGroup() {
        return detailsView != null && detailsView.messageThread != null && detailsView.messageThread.isGroup;
    }

    /**
     * Leaving selection mode drops the whole selection; entering it keeps whatever was already
     * selected, such as the message a long press just toggled.
     */
    public final void setSelectionMode(boolean selectionMode) {
        multiSelect = selectionMode;
        if (!selectionMode) {
            selectedItems.clear();
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setSelectionMode this neither clears the selection nor redraws the rows, so the
     * caller must refresh them.
     */
    public final void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Clearing first keeps duplicates out when some messages were already selected; afterwards
     * both lists hold every message id in list order.
     */
    public final void selectAll() {
        selectedItems.clear();
        selectedPaths.clear();
        for (Message message : items) {
            selectedItems.add(message.messageId);
            selectedPaths.add(message.messageId);
        }
        notifyDataSetChanged();
    }

    public final void deselectAll() {
        selectedItems.clear();
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Membership is judged on selectedItems alone; for example toggling id "7" twice adds it to
     * both lists and then removes it from both, and each call redraws all rows.
     */
    private void toggle(Message message) {
        if (selectedItems.contains(message.messageId)) {
            selectedItems.remove(message.messageId);
            selectedPaths.remove(message.messageId);
        } else {
            selectedItems.add(message.messageId);
            selectedPaths.add(message.messageId);
        }
        notifyDataSetChanged();
    }

    /**
     * A tap on a bubble: in selection mode it selects, on a picture it opens the viewer, on a video
     * it plays it.
     */
    public final void handleMessageClick(Message message) {
        // In selection mode a tap only toggles and returns, so pictures and videos do not open.
        if (multiSelect) {
            toggle(message);
            return;
        }
        // A message has one view type, so at most one of the two branches below runs.
        if (getItemViewType(message) == TYPE_VIDEO) {
            startVideoDownload(message);
        }
        if (getItemViewType(message) == TYPE_IMAGE) {
            // The viewer's address falls back to the conversation's address when the message has
            // none.
            ThreadAdapter.address = message.address != null ? message.address : currentAddress;
            Intent intent = new Intent(context, FullScreenViewActivity.class);
            // viewerItems refills ThreadAdapter.captions as a side effect, so it must run before
            // the caption extra is built.
            intent.putExtra("path", viewerItems());
            intent.putExtra("position", SmsMmsUtils.getJsonValue(message.body, "path"));
            // A copy of the captions goes into the intent, so the clear after startActivity does
            // not empty it.
            intent.putExtra("caption", new ArrayList<>(ThreadAdapter.captions));
            intent.putExtra("groupId", message.groupId);
            intent.putExtra("msgId", message.messageId);
            intent.putExtra("body", message.body);
            intent.putExtra("remainingTime", 0L);
            intent.putExtra("messageType", message.messageType);
            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
            // is not an Activity.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            ThreadAdapter.captions.clear();
        }
    }

    /**
     * As ThreadAdapter.startVideoDownload: a video on the phone (its url a file's path) plays unless
     * its media or its url has expired, each told by its own message; one only in the file store is
     * fetched once while the phone is online, and plays when it is in (NCESMSServiceImpl).
     */
    private void startVideoDownload(Message message) {
        String body = message.body;
        // A url that is not http means the file is already on the phone; expiry is checked before
        // playing, and expired media is reported ahead of an expired url.
        if (SmsMmsUtils.isUrlNotHttp(body)) {
            if (!SmsMmsUtils.isUrlExpired(body) && !SmsMmsUtils.isExpiredMedia(body)) {
                playVideo(body, message.messageId);
            } else if (SmsMmsUtils.isExpiredMedia(body)) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624253);
            } else {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624784);
            }
            return;
        }
        // Only remote videos need the network, so the offline check comes after the local branch.
        if (!NetworkUtils.isOnline(VoopeeApplication.getAppContext())) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, "Cannot download video when offline.");
            return;
        }
        // The shared map of downloading ids guards against repeats: a second tap on the same
        // message finds its id and starts nothing.
        Map<String, String> msgIds = MessagesCache.getDownloadingIds();
        if (msgIds.get(message.messageId) == null) {
            NCESMSServiceImpl.getInstance().downloadVideo(message.messageId, message.address,
                    SmsMmsUtils.getJsonValue(body, "url"), message.date, null, null,
                    SmsMmsUtils.getJsonValue(body, "size"), isGroup(), message.groupId, true);
            // The pending entry joins id and body with a NUL character, as in "12\0{...}", and the
            // id is recorded only after the download was requested.
            MessagesCache.getPendingDownloads().add(message.messageId + "\0" + body);
            msgIds.put(message.messageId, message.messageId);
        }
    }

    /** Plays the video of a message in the phone's video player (ThreadAdapter.playVideo). */
    public final void playVideo(String body, String messageId) {
        // Delegates to the private ThreadAdapter instance created for this purpose.
        videoPlayer.playVideo(body, messageId);
    }

    /**
     * The pictures of this conversation as the viewer reads them, oldest first: each the message
     * body, its type, id, caption, date and sender, joined by NUL characters.
     */
    private ArrayList<String> viewerItems() {
        // Only picture rows are taken, in the order of items; captions are added at the same index
        // as their records, so record i and caption i belong to the same message.
        ArrayList<String> records = new ArrayList<>();
        ThreadAdapter.captions.clear();
        for (Message item : items) {
            if (getItemViewType(item) != TYPE_IMAGE) {
                continue;
            }
            String caption = SmsMmsUtils.getJsonValue(item.body, "caption");
            // A missing address becomes "" so the record always has six NUL-separated parts, for
            // example body, 2, 15, caption, date, "".
            records.add(item.body + "\0" + item.messageType + "\0" + item.messageId + "\0" + caption + "\0" + item.date
                    + "\0" + (item.address != null ? item.address : ""));
            ThreadAdapter.captions.add(caption);
        }
        return records;
    }

    // ------------------------------------------------------------------ voice clips

    /** Plays a voice clip on the shared player, through the loudspeaker or earpiece as set. */
    public final void startPlayback(File file, final ImageButton button) {
        // Any clip already playing is stopped and the player reset, since setDataSource is only
        // accepted on a reset player.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getPath());
            // The stream type must be chosen before prepare, so enabled takes effect only when a
            // clip starts.
            mediaPlayer.setAudioStreamType(enabled ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // When the clip ends the play icon comes back, the screen may sleep again, and the
            // playing key and countdown text are cleared so no row shows as playing.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    button.setBackground(defaultBackground);
                    button.setKeepScreenOn(false);
                    defaultValue = "";
                    draftSearch = "";
                    notifyDataSetChanged();
                }
            });
        } catch (IOException | IllegalStateException e) {
            // A file that cannot be read or a player in the wrong state leaves the row as if
            // stopped, and the message is only shown while the main activity exists.
            e.printStackTrace();
            if (progressRunnable != null) {
                handler.removeCallbacks(progressRunnable);
            }
            button.setBackground(defaultBackground);
            button.setKeepScreenOn(false);
            defaultValue = "";
            draftSearch = "";
            notifyDataSetChanged();
            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, "Cannot play voice message.");
            }
        }
    }

    public final void stopPlayback() {
        // The null check lets this run even if the player was never created, and removing
        // progressRunnable stops the countdown updates.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
        // Clearing the key and countdown and then redrawing puts every voice row back to its play
        // icon and stored duration.
        defaultValue = "";
        draftSearch = "";
        notifyDataSetChanged();
    }

    /** The proximity sensor or the speaker switch changed: the playing clip moves to the earpiece (true) or loudspeaker. */
    public final void setLoading(boolean earpiece) {
        if (audioManager != null) {
            // The speakerphone is turned on exactly when the earpiece is not wanted.
            audioManager.setSpeakerphoneOn(!earpiece);
        }
    }

    /** A call came in: the playing clip stops. */
    public final void handlePhoneCall() {
        stopPlayback();
    }

    /** After the speaker switch, keeps the newest message in view. */
    public final void scrollToUnreadPosition(boolean earpiece) {
        // Scrolls to the last position only when the list view exists and has rows, since position
        // -1 would be out of range for an empty list.
        if (detailsView != null && detailsView.smsThreadDetailsListView != null && getItemCount() > 0) {
            detailsView.smsThreadDetailsListView.scrollToPosition(getItemCount() - 1);
        }
    }

    // ------------------------------------------------------------------ groups

    /** Asks the server for the group room of these members before a failed message is sent again. */
    public final void checkGroupStatus(String address) {
        // The address list is turned into a room key: for "+111;+222" the result is "111_222".
        NCESpeedChatServiceImpl.requestRoom(address.replace(";", "_").replace("+", ""));
    }

    public final void createRoom(String address) {
        // Uses the same key form as checkGroupStatus, and passes no listener, so no answer comes
        // back here.
        NCESpeedChatServiceImpl.createRoom(address.replace(";", "_").replace("+", ""), (SipManager.RoomResponseListener) null);
    }

    // ------------------------------------------------------------------ rows

    @Override
    public int getItemCount() {
        // A null list counts as empty so RecyclerView asks for no rows.
        return items == null ? 0 : items.size();
    }

    static int getItemViewType(Message message) {
        String body = message.body;
        // Bodies that are not JSON objects are plain text or a typed sticker code.
        if (body == null || !body.startsWith("{")) {
            return StickerParser.isSticker(body) ? TYPE_STICKER : TYPE_SMS;
        }
        // Contacts are recognised before paths are read, so a contact body that also has a path
        // still shows as a contact.
        if (body.contains("\"tel\"") && body.contains("\"dn\"")) {
            return TYPE_SHARE_CONTACT;
        }
        // getJsonValue must return a non-null string here, since toLowerCase is called on it
        // directly.
        String path = SmsMmsUtils.getJsonValue(body, "path").toLowerCase();
        // Voice is tested before video, so a path such as "/a/REC_VOX.mp4" lowercases to one
        // containing "_vox" and shows as a voice clip.
        if (path.contains("_vox") || path.endsWith(".m4a") || path.endsWith(".aac") || path.endsWith(".amr")) {
            return TYPE_VOICE;
        }
        if (path.endsWith(".mp4") || path.endsWith(".3gp") || SmsMmsUtils.isVideoThumbnail(body)) {
            return TYPE_VIDEO;
        }
        // Any other non-empty path, or an isSticker flag of "1", makes a picture; a JSON body with
        // neither falls back to text.
        if (path.length() > 0 || "1".equals(SmsMmsUtils.getJsonValue(body, "isSticker"))) {
            return TYPE_IMAGE;
        }
        return TYPE_SMS;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are worked out from the body on every call, so a message whose body changes gets a
        // new layout on the next refresh.
        return getItemViewType(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Pictures and stickers share one layout; onBindViewHolder tells them apart again by the
        // message's own type.
        switch (viewType) {
            case TYPE_IMAGE:
            case TYPE_STICKER:
                return new VHImage(inflater.inflate(R.layout.item_thread_image, parent, false));
            case TYPE_VIDEO:
                return new VHVideo(inflater.inflate(R.layout.item_thread_video, parent, false));
            case TYPE_VOICE:
                return new VHVoice(inflater.inflate(R.layout.item_thread_voice, parent, false));
            case TYPE_SHARE_CONTACT:
                return new VHShareContact(inflater.inflate(R.layout.item_thread_share_contact, parent, false));
            default:
                return new VHSms(inflater.inflate(R.layout.item_thread_sms, parent, false));
        }
    }

    /** Received messages sit on the left, sent ones on the right. */
    private static void place(LinearLayout row, LinearLayout bubble, Message message) {
        // Only messageType 1 counts as received, so every other type is laid out on the sent side.
        boolean incoming = message.messageType == 1;
        row.setGravity(incoming ? Gravity.START : Gravity.END);
        bubble.setGravity(incoming ? Gravity.START : Gravity.END);
    }

    /** Sent, failed or pending, under sent messages. */
    private static void status(TextView view, ImageView resend, Message message) {
        // Only messageType 5 shows the error text and the resend icon; for every other type both
        // are hidden so a recycled row loses them.
        if (message.messageType == 5) {
            view.setText(R.string.error);
            view.setVisibility(View.VISIBLE);
            resend.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(View.GONE);
            resend.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the parts every layout has; each bind replaces the click and long-click listeners, so
     * a recycled row never keeps the previous message's handlers.
     */
    private void common(Message message, View itemView, LinearLayout row, LinearLayout bubble, TextView date,
            TextView status, ImageView resend, InertCheckBox checkBox, TextView name) {
        place(row, bubble, message);
        date.setText(Utils.formatTime(message.date, true));
        status(status, resend, message);
        // Checkboxes show only in selection mode, and their ticks come from the shared selection,
        // so they survive scrolling.
        checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(message.messageId));
        // Sender names appear only on received messages in a group conversation.
        if (isGroup() && message.messageType == 1) {
            name.setText(SmsMmsUtils.getDisplayNameOrNumber(message.address));
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(new MessageClickListener(this, message));
        final Message clicked = message;
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press selects this message first and then switches the screen into
                // selection mode.
                toggle(clicked);
                detailsView.enterSelectionMode();
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Message message = items.get(position);
        // A null body is bound as "" so the branches below can call string methods on it.
        String body = message.body != null ? message.body : "";
        if (viewHolder instanceof VHSms) {
            VHSms holder = (VHSms) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            // A JSON body shows only its caption as text.
            CharSequence text = body.startsWith("{") ? SmsMmsUtils.getJsonCaption(body) : body;
            holder.tvMessage.setText(withEmoticons(text));
            // the message font size of the general settings, in sp, as the cursor adapter sizes its bubbles
            holder.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, holder.itemView.getResources().getIntArray(2130903040)[
                    ph.privivex.nce.more.settings.NceAppSettings.Messaging.getFontSizeIndex()]);
        } else if (viewHolder instanceof VHImage && getItemViewType(message) == TYPE_STICKER) {
            VHImage holder = (VHImage) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            showSticker(body, holder.ivImagePreview);
            holder.tvMessage.setVisibility(View.GONE);
            holder.llDownload.setVisibility(View.GONE);
            holder.llDownloadProgress.setVisibility(View.GONE);
        } else if (viewHolder instanceof VHImage) {
            VHImage holder = (VHImage) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            String path = SmsMmsUtils.getJsonValue(body, "path");
            // A missing file clears the preview, so a recycled row does not keep another message's
            // picture.
            holder.ivImagePreview.setImageBitmap(new File(path).exists() ? BitmapFactory.decodeFile(path) : null);
            String caption = SmsMmsUtils.getJsonCaption(body);
            holder.tvMessage.setText(caption);
            // Empty captions hide the caption view rather than leaving a blank line.
            holder.tvMessage.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
            holder.llDownload.setVisibility(View.GONE);
            holder.llDownloadProgress.setVisibility(View.GONE);
            // The preview gets its own tap handler as well, since the image view can take the tap
            // before the row does.
            holder.ivImagePreview.setOnClickListener(new MessageClickListener(this, message));
        } else if (viewHolder instanceof VHVideo) {
            VHVideo holder = (VHVideo) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            String caption = SmsMmsUtils.getJsonCaption(body);
            holder.tvMessage.setText(caption);
            holder.tvMessage.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
            // The duration text is shown as stored in the body.
            holder.tvVideoInfo.setText(SmsMmsUtils.getJsonValue(body, "duration"));
        } else if (viewHolder instanceof VHVoice) {
            VHVoice holder = (VHVoice) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            String key = message.messageId;
            String duration = SmsMmsUtils.getJsonValue(body, "duration");
            // Only the playing clip, whose id equals defaultValue, shows the countdown, and only
            // while that text is not empty; every other row shows its stored duration.
            holder.tvDuration.setText(key.equals(defaultValue) && !TextUtils.isEmpty(draftSearch) ? draftSearch : duration);
            // The pause icon marks the playing clip and the play icon every other row.
            holder.ibPlay.setBackground(key.equals(defaultValue) ? deliveredIcon : defaultBackground);
            File file = new File(SmsMmsUtils.getJsonValue(body, "path"));
            // Both the button and the whole control area get listeners carrying the clip's file,
            // key, duration view and stored duration.
            holder.ibPlay.setOnClickListener(new AudioPlayClickListener(this, holder.ibPlay, key, file, holder.tvDuration, duration));
            holder.playControlLayout.setOnClickListener(new AudioLayoutPlayClickListener(this, holder.playControlLayout,
                    key, holder.ibPlay, file, holder.tvDuration, duration));
        } else if (viewHolder instanceof VHShareContact) {
            VHShareContact holder = (VHShareContact) viewHolder;
            common(message, holder.itemView, holder.messageRowLayout, holder.bubbleLayout, holder.tvDate,
                    holder.tvMessageStatus, holder.ivResendIcon, holder.cbDelete, holder.tvName);
            // The contact's display name comes from the "dn" field.
            holder.tvContactName.setText(SmsMmsUtils.getJsonValue(body, "dn"));
        }
    }

    /**
     * A sticker message shows its image: a built-in sticker's own, else the store sticker's
     * downloaded file, else its image from the store.
     */
    private static void showSticker(String body, ImageView view) {
        // The text map is tried first; when it has no entry, every built-in sticker is compared on
        // its text and alt text, and the loop has no break, so the last match wins.
        Sticker builtIn = StickerParser.getStickersByText() != null ? StickerParser.getStickersByText().get(body) : null;
        if (builtIn == null) {
            for (Sticker sticker : Sticker.values()) {
                if (body.equals(sticker.getText()) || body.equals(sticker.getAltText())) {
                    builtIn = sticker;
                }
            }
        }
        if (builtIn != null) {
            view.setImageResource(builtIn.getResId());
            return;
        }
        // Stickers from the store are looked up by the body; a downloaded file that still exists
        // is decoded directly.
        StickersEntity stored = StickersLocalDataSource.Companion.getInstance(view.getContext()).getSticker(body);
        if (stored != null && !TextUtils.isEmpty(stored.localPath) && new File(stored.localPath).exists()) {
            view.setImageBitmap(BitmapFactory.decodeFile(stored.localPath));
        } else {
            // Without a usable local file Glide loads the stored image url, or the body itself
            // when the store has no entry.
            GlideApp.with(view.getContext()).load(stored != null ? stored.imageUrl : body).into(view);
        }
    }

    /** The text with each emoticon typed in it shown as its image. */
    public static CharSequence withEmoticons(CharSequence text) {
        // Empty text, or no parser yet, is returned unchanged as the original object.
        if (TextUtils.isEmpty(text) || EmoticonParser.getInstance() == null) {
            return text;
        }
        android.text.SpannableStringBuilder spannable = new android.text.SpannableStringBuilder(text);
        // Every emoticon is replaced in turn in the same builder, each call passing the same fixed
        // argument.
        for (Emoticon emoticon : Emoticon.values()) {
            EmoticonParser.getInstance().replaceEmoticons(spannable, emoticon, 20);
        }
        return spannable;
    }

    /**
     * Each holder binds its views from itemView through ButterKnife when created; the five holders
     * repeat the row, bubble, date, status, resend, checkbox and name fields that common fills.
     */
    public static class VHSms extends RecyclerView.ViewHolder {
        public LinearLayout parentRow;
        public LinearLayout subParent;
        public LinearLayout parentdate;
        public TextView tvDate;
        public TextView tvMessageStatus;
        public ImageView ivResendIcon;
        public InertCheckBox cbDelete;
        public TextView tvMessage;
        public LinearLayout bubbleLayout;
        public LinearLayout balanceTransferLayout;
        public LinearLayout messageRowLayout;
        public ImageView ivPresence;
        public ImageView profilePic;
        public TextView tvName;

        public VHSms(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class VHImage extends RecyclerView.ViewHolder {
        public ProgressBar pbDownloadProgress;
        public RobotoTextView tvDownloading;
        public LinearLayout parentRow;
        public LinearLayout subParent;
        public LinearLayout parentdate;
        public TextView tvDate;
        public TextView tvMessageStatus;
        public ImageView ivResendIcon;
        public InertCheckBox cbDelete;
        public ImageView ivImagePreview;
        public TextView tvMessage;
        public LinearLayout bubbleLayout;
        public LinearLayout messageRowLayout;
        public ImageView ivPresence;
        public ImageView profilePic;
        public TextView tvName;
        public LinearLayout llDownload;
        public ProgressBar pbDownload;
        public LinearLayout llDownloadProgress;
        public ImageView ivCancel;
        public TextView tvTitle;
        public TextView tvSubUrl;
        public LinearLayout gifLabel;

        public VHImage(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class VHVideo extends RecyclerView.ViewHolder {
        public RobotoTextView tvDownloading;
        public ProgressBar pbVideo;
        public LinearLayout parentRow;
        public LinearLayout subParent;
        public LinearLayout parentdate;
        public TextView tvDate;
        public TextView tvMessageStatus;
        public ImageView ivResendIcon;
        public InertCheckBox cbDelete;
        public ImageView ivMessagePreview;
        public ImageView ivVideoPreview;
        public ImageView ivExpiredStatus;
        public TextView tvVideoInfo;
        public LinearLayout videoDownloadLayout;
        public OptimizedImageButton ibCancelProgress;
        public OptimizedImageButton ibCancelProgressLocal;
        public TextView tvMessage;
        public LinearLayout bubbleLayout;
        public LinearLayout messageRowLayout;
        public ImageView ivPresence;
        public ImageView profilePic;
        public TextView tvName;
        public LinearLayout llProgressDownload;

        public VHVideo(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class VHVoice extends RecyclerView.ViewHolder {
        public LinearLayout parentRow;
        public LinearLayout subParent;
        public LinearLayout parentdate;
        public TextView tvDate;
        public TextView tvMessageStatus;
        public ImageView ivResendIcon;
        public InertCheckBox cbDelete;
        public LinearLayout voiceBubbleLayout;
        public LinearLayout playControlLayout;
        public ImageButton ibPlay;
        public TextView tvDuration;
        public ImageButton ivVoiceOutput;
        public LinearLayout bubbleLayout;
        public LinearLayout messageRowLayout;
        public ImageView ivPresence;
        public ImageView profilePic;
        public TextView tvName;
        public LinearLayout voiceMail;

        public VHVoice(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class VHShareContact extends RecyclerView.ViewHolder {
        public LinearLayout parentRow;
        public LinearLayout subParent;
        public LinearLayout parentdate;
        public TextView tvDate;
        public TextView tvMessageStatus;
        public ImageView ivResendIcon;
        public InertCheckBox cbDelete;
        public LinearLayout shareContactLayout;
        public ImageView ivContactPhoto;
        public TextView tvContactName;
        public LinearLayout bubbleLayout;
        public LinearLayout messageRowLayout;
        public ImageView ivPresence;
        public ImageView profilePic;
        public TextView tvName;

        public VHShareContact(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
