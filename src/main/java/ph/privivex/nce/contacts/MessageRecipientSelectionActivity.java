/*
 * Lets the user choose message recipients while the host activity is on page 3. Recipients are
 * either removable bubbles built from contacts and typed numbers or, for the share and forward
 * types, an existing conversation thread. Picks go through addContact, addTypedRecipient,
 * onItemClick or onThreadSelected; each bubble registers one key in phoneNumberToId, bubbleViews
 * and phoneIdToContactInfo, and updateAddresses joins the sorted keys into currentAddress.
 * doSendMessage, doForward, sendSharedContact or forwardAudio then send. A multi-recipient send
 * first asks createGroupRoom for a room and falls back to a roomless send after 30 seconds. Static
 * fields and MessagesCache hold shared state that onDestroyView resets.
 */
package ph.privivex.nce.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;

import ehorizon.com.data.data.local.StickersLocalDataSource;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.ui.view.OnSelectionCountChangeListener;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.adapters.ContactSelectionRecyclerAdapter;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RecyclerViewFastScroller;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MMSPreviewFragment;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.NCEConversationsImpl;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.MessageThreadRecyclerAdapter;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.EmoticonTouchListener;
import ph.privivex.nce.messages.emoticons.EmoticonsOnCoolBarAdapter;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.model.Name;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the recipient screen and as the callback target for the conversation loader, the room
 * service, the sticker dialog and its own list dialogs. onCreateView registers it with
 * NCESpeedChatServiceImpl and NCEConversationsImpl, whose single listener fields end up pointing
 * at whichever instance registered last.
 */
public class MessageRecipientSelectionActivity extends OptimizedFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OnSelectionCountChangeListener, NCESpeedChatServiceImpl.RoomChangeListener,
        NCEConversationsImpl.ConversationLoaderListener, StickerDialog.StickerCallBack,
        StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {
    /**
     * Points at the fragment whose view currently exists. onCreateView sets it and onDestroyView
     * clears it, so getInstance returns null before the first view is built and after teardown.
     */
    private static MessageRecipientSelectionActivity instance;
    /**
     * Absolute path of the camera output file, written by createMediaFile(1) through getMediaUri
     * and read back when request 100 returns. It is static, so the value outlives this instance
     * while the camera activity is in front.
     */
    private static String mediaImagePath;
    /**
     * Conversation threads shared by all instances. onConversationsLoaded swaps in each newly
     * loaded list, onCreateView creates an empty list if nothing has loaded yet, and the thread
     * adapter is built around whichever list is current at that moment.
     */
    private static List<MessageThread> messageThreads;
    /**
     * Static and built once per view lifetime. onCreateView creates it only when null, which also
     * schedules a scroll to the top and a contact reload, and onDestroyView nulls it so the next
     * view gets a fresh manager.
     */
    public static LinearLayoutManager layoutManager;
    static final String logTag = MessageRecipientSelectionActivity.class.getSimpleName();
    /**
     * While true, clearSelection keeps selectedRecipients so that onResume can rebuild the bubbles
     * from them. onResume sets it back to false once that rebuild has run.
     */
    public static boolean pendingLoad = false;
    public static boolean active = false;
    /**
     * Chooses what the shared RecyclerView shows. It is 0 after allContactsTab and in the plain
     * types, 1 after voopeeTab and in the participant types 6 and 8, and 2 for the thread list of
     * the share and forward types. Being static lets getSelectionMode and setThreadSelectionMode
     * reach it without an instance.
     */
    public static int selectionMode = 0;
    static int sessionCount = 0;
    /**
     * The sorted, ';'-joined recipient numbers that updateAddresses builds from phoneNumberToId,
     * or empty when nothing is selected. It is static, read through getCurrentAddress, and reset
     * to empty in onDestroyView.
     */
    private static String currentAddress = "";
    /**
     * A '\0'-separated record from the "shareContactDetails" argument. sendSharedContact reads
     * field 0 as comma-separated phone types, field 1 as the display name, field 2 as
     * comma-separated numbers and field 3 as the contact id.
     */
    public String shareContactDetails;
    /**
     * Numbers from the "groupMembers" argument. Type 8 uses them as its starting participant list,
     * and resolveContactIds maps them to contact ids.
     */
    public ArrayList<String> groupMembers;
    public ArrayList<String> contactIds;
    public LinearLayout membersContainer;
    public LinearLayout contactPanel;
    public EditText composeMessage;
    ProgressBar loadingProgress;
    /**
     * One RecyclerView serves every mode. filterRecipients and initThreadList swap contactAdapter
     * and threadAdapter on it, and scrollToContact moves it through the shared static
     * layoutManager.
     */
    public RecyclerView contactList;
    public int selectedPosition;
    public MessagesManager messagesManager;
    public EventBus eventBus;
    public HorizontalScrollView bubbleScrollView;
    public MMSAudioDialog audioDialog;
    public LinearLayout headerContainer;
    public ContactSelectionRecyclerAdapter contactAdapter;
    public ImageView newStickersIndicator;
    LinearLayout noVoopeeContactsLayout;
    private Button fileInfoAcceptButton;
    private TextView fileInfoNameLabel;
    private TextView fileInfoNameValue;
    private TextView fileInfoSizeValue;
    private TextView fileInfoHeader;
    private TextView fileInfoSubHeader;
    CheckBox fileInfoCheckBox;
    private String audioFilePath;
    private String audioFileName;
    boolean isFirstLoad;
    /**
     * Set by doForward when StickerParser recognises sharedPath as a sticker, and reset to false
     * before each text forward.
     */
    boolean isSticker;
    Drawable checkedDrawable;
    Drawable uncheckedDrawable;
    private View attachmentButton;
    EditText searchField;
    /**
     * Recreated on every successful updateAddresses call and emptied in onDestroyView. The address
     * itself is built in a local string, not in this buffer.
     */
    private StringBuffer addressBuffer;
    private EmoticonTouchListener emoticonTouchListener;
    private ImageView coolBarButton;
    private ImageView stickerButton;
    private HListView emoticonList;
    LinearLayout noResultsLayout;
    LinearLayout noContactsLayout;
    public Toolbar toolbar;
    public String headerText;
    /**
     * While true, the deferred emoji-removal check in composeTextWatcher does nothing.
     * onTextChanged sets it back to false whenever a two-char symbol is typed.
     */
    private boolean fromSend;
    View attachPanel;
    private View attachOverlay;
    private Button sendButton;
    RelativeLayout progressContainer;
    private boolean isOneMusic;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private View mediaInfoView;
    private RelativeLayout selectedHeaderLayout;
    private RelativeLayout contactPanelTop;
    private Button allContactsTab;
    private Button voopeeTab;
    private Button threadsTab;
    private Button attachButton;
    LinearLayout.LayoutParams scrollParams;
    private MessagesCache messagesCache;
    private LinearLayout phoneLayout;
    /**
     * Polls every 10 ms after the keyboard has been asked to hide, so the cool bar or sticker
     * dialog opens only once the keyboard is gone. Each task cancels and nulls this timer itself
     * when it sees the keyboard closed, and a new click cancels any timer still running.
     */
    private Timer keyboardTimer;
    /**
     * 30-second timeout shared by requestRoomInfo and createGroupRoom for a pending room request.
     * cancelRoomRequest stops and clears it.
     */
    private CountDownTimer roomTimer;
    private LinearLayout membersWrapper;
    private LinearLayout tabsLayout;
    /**
     * Stops createGroupRoom from starting a second request while one is waiting. Only
     * cancelRoomRequest clears it, and every response path and the timeout call cancelRoomRequest.
     */
    private boolean roomRequestPending;
    int selectionCount;
    AlertDialog inviteDialog;
    private AlertDialog limitDialog;
    private AlertDialog.Builder inviteDialogBuilder;
    private AlertDialog.Builder limitDialogBuilder;
    private TextView inviteMessageText;
    private TextView inviteTitleText;
    CheckBox inviteCheckBox;
    public LinearLayout coolBarLayout;
    private LinearLayout bottomBarLayout;
    EmoticonsOnCoolBarAdapter emoticonsAdapter;
    private ImageView galleryButton;
    private ImageView audioButton;
    private ImageView textToVoiceButton;
    private Dialog infoDialog;
    private Dialog confirmDialog;
    private Button infoYesButton;
    private Button infoNoButton;
    private Button confirmYesButton;
    private Button confirmNoButton;
    Dialog listDialog;
    private TextView listDialogSearchText;
    private TextView listDialogLabel;
    private ListView listDialogList;
    private Button listDialogCancelButton;
    ListviewOptionAdapter optionAdapter;
    private TextView infoMessageText;
    private TextView recipientHeaderText;
    /**
     * Last URI from the camera, gallery, chooser or sticker pick. The sticker worker thread in
     * onActivityResult reads it after the UI thread has set it.
     */
    private Uri mediaUri;
    private ProgressDialog progressDialog;
    private ScrollView composeScrollView;
    /**
     * Height the compose scroll area is pinned to once its text passes maxLineCount lines. It is
     * also handed to the media preview as "maxHeight".
     */
    int maxComposeHeight;
    int maxBubbles;
    /**
     * These three hold the contact waiting on the invite dialog's answer. Its positive button
     * reads them, and a null pendingName marks a number typed into the search field rather than
     * one picked from the list.
     */
    long pendingContactId;
    String pendingName;
    String pendingNumber;
    /**
     * Thread picked in mode 2. When set, its address, groupId and readOnly flag take precedence
     * over currentAddress in the send and forward paths, and onRoomChanged writes room details
     * back into it.
     */
    public MessageThread selectedThread;
    /**
     * Line count after which the compose box stops growing: 4 on 120 and 160 dpi screens and 6 on
     * all others, chosen in onCreateView.
     */
    int maxLineCount;
    private Button clearSearchButton;
    private TextView noResultText;
    /**
     * Group id that doForward rewrites in the threads_table and sms rows when a new room comes
     * back. onThreadSelected sets it just before asking for a room for the selected thread.
     */
    private String previousGroupId;
    private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;
    private ContactDetailsManager contactDetailsManager;
    protected MessageThreadRecyclerAdapter threadAdapter;
    protected View recipientHeaderView;
    protected FrameLayout overlayFrame;
    protected TextView overlayText;
    ImageButton sendMessageButton;
    /**
     * Added only while a contact tab is shown and removed for the thread list. Every add is
     * guarded by decorationAdded so the same decoration is not stacked on the list.
     */
    StickyHeaderDecoration stickyDecoration;
    RecyclerViewFastScroller fastScroller;
    CoolBarDialog coolBarDialog;
    CoolBarDialog secondaryCoolBar;
    public StickerDialog stickerDialog;
    /**
     * draftText and draftAddress are captured in onPause when the fragment is being removed, then
     * read by the draft-saving worker thread.
     */
    String draftText;
    String draftAddress;
    /**
     * Latest cursor delivered to loadThreads. The previous one is closed when a different cursor
     * replaces it, and filterRecipients can rebuild the cached thread addresses from it.
     */
    Cursor threadCursor;
    List<String> selectedNames;
    /**
     * Key is the recipient number without prefix, or the cleaned number for a typed one. Value is
     * the contact id, or -1 for a typed number. The sorted keys become currentAddress, and the
     * map's size drives the invite rule and the attach buttons.
     */
    public final ConcurrentHashMap<String, Long> phoneNumberToId = new ConcurrentHashMap<>();
    /**
     * Same keys as phoneNumberToId, mapped to the bubble view. Its size is the recipient count
     * outside type 6 and decides whether sending is allowed at all.
     */
    public final ConcurrentHashMap<String, View> bubbleViews = new ConcurrentHashMap<>();
    /**
     * Same keys, mapped to {display name, original number}. doForward reads the number at index 1
     * when there is a single recipient and no selected thread.
     */
    public final ConcurrentHashMap<String, Object[]> phoneIdToContactInfo = new ConcurrentHashMap<>();
    private final ArrayList<Boolean> selectionStates = new ArrayList<>();
    /**
     * Runs the 500 ms emoji check posted by composeTextWatcher and receives message 0 from
     * layoutManager, which hides the fast scroller.
     */
    final MemorySafeHandler safeHandler = new MemorySafeHandler(this);
    int savedScrollPosition = 0;
    /**
     * lastScrollIndex and ignoreScroll are reset in onCreateView, onItemClick, scrollToContact and
     * onDestroyView. ignoreScroll turns true whenever the contact list is touched.
     */
    public int lastScrollIndex = -1;
    private boolean initialized = false;
    public boolean ignoreScroll = false;
    /**
     * Two-char symbols typed into the composer, in the order they were entered. onTextChanged
     * appends to it, and the deferred check in beforeTextChanged removes the first equal entry.
     */
    private List<CharSequence> emojiChars = new ArrayList<>();
    /**
     * Captured when the field is initialised. The lifecycle methods fetch the host instance again
     * if it was null at that point.
     */
    private HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A fling records the first visible row and
            // hides the keyboard; any other state clears the scrolling flag.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                savedScrollPosition = view.getFirstVisiblePosition();
                VoopeeApplication.keyboardState.setListScrolling(true);
                ((InputMethodManager) activity.getSystemService("input_method"))
                        .hideSoftInputFromWindow(membersContainer.getWindowToken(), 0);
            } else {
                VoopeeApplication.keyboardState.setListScrolling(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    };
    /**
     * Content handed in through the "path" argument: plain text, a sticker reference, or JSON
     * whose "path" value names a media file. doForward, isMediaShare and getActionButtonText tell
     * these apart by that JSON value and by "_VOX" or ".m4a" in the text.
     */
    public String sharedPath = "";
    String shortUrl = "";
    private String stickerPath = "";
    private String audioAddress = "";
    String pendingMessage = "";
    /**
     * '\0'-separated list items toggled in by onItemClick. onResume rebuilds bubbles from fields
     * 0, 1 and 4 when the bubble map is empty, and the list is cleared once the last bubble goes.
     */
    public ArrayList<String> selectedRecipients = new ArrayList<>();
    /**
     * In the participant types, toggledNumbers holds the numbers whose state was flipped and
     * toggledNames the contact id passed with each flip. toggleParticipant keeps both lists,
     * removing the first equal contact id when a number is flipped back.
     */
    public ArrayList<String> toggledNumbers = new ArrayList<>();
    public ArrayList<String> toggledNames = new ArrayList<>();
    /**
     * Participant list for types 6 and 8, seeded from the group members in onCreateView. For type
     * 6, getRecipientCount reports its size minus one.
     */
    public ArrayList<String> tempMembers = new ArrayList<>();
    public MMSPreviewFragment mmsPreviewFragment = null;
    private boolean decorationAdded = false;
    /**
     * Starts as a single space, so the first onTextChanged that sees an empty search field still
     * differs from it and runs filterRecipients.
     */
    String previousSearchText = " ";
    public String currentSearchText = "";
    private String searchNumber = "";
    private boolean searchActive = false;
    private ArrayList<String> shortUrls = new ArrayList<>();
    /**
     * Group id from the last room response or from the doSendMessage argument; onCreateView resets
     * it to null. onActivityResult splits it with parseGroupId to tag a media preview.
     */
    public String groupId = null;
    private int loadCount = 0;
    /**
     * Set when onCreateView builds a new layoutManager. onResume scrolls the list to its first row
     * once and then clears the flag.
     */
    private boolean scrollToTop = false;
    /**
     * Recounted from zero by every successful updateAddresses call.
     */
    private int nonVoopeeRecipientsCount = 0;
    /**
     * Enables the round send button only while the composer holds text and re-evaluates the attach
     * buttons on every edit. The other two callbacks keep emojiChars in step with symbols typed
     * and deleted.
     */
    private final TextWatcher composeTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            new StringBuilder("onTextChanged :: ").append(editable.toString());
            if (editable.toString().length() > 0) {
                sendMessageButton.setClickable(true);
                sendMessageButton.setEnabled(true);
            } else {
                sendMessageButton.setClickable(false);
                sendMessageButton.setEnabled(false);
            }
            // Runs after the enable or disable above. With recipients selected,
            // updateSendButtonState inside it can restyle the send button again for the current
            // address.
            updateAttachButtons();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, int count, final int after) {
            // Defers the check by 500 ms on safeHandler, using the s, start and after values
            // captured by this call.
            safeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("messagerecipient beforeTextChanged count: ").append(after);
                    new StringBuilder("messagerecipient beforeTextChanged isFromSend: ").append(fromSend);
                    new StringBuilder("messagerecipient beforeTextChanged CharSequence: ").append((Object) s);
                    // Only a two-char change that is not marked fromSend and fits inside s is
                    // examined.
                    if (after == 2 && s.length() >= after && !fromSend) {
                        int end;
                        // end stops at the end of the text when the span reaches it, otherwise at
                        // start + after. Example with length 10 and after 2: start 3 gives end 5,
                        // while start 8 gives 10 - 2 == 8, so end is 10.
                        if (s.length() - after == start) {
                            end = s.length();
                        } else {
                            end = start + after;
                        }
                        new StringBuilder("s.length() : ").append(s.length());
                        // When end equals s.length() nothing is taken out, so a span that reaches
                        // the end of the text (end 10 in the example above) leaves emojiChars
                        // unchanged.
                        if (end < s.length()) {
                            CharSequence removed = s.subSequence(start, end);
                            new StringBuilder("messagerecipient removed char : ").append((Object) removed);
                            // SURROGATE and OTHER_SYMBOL range of emoji surrogates
                            if (after == 2 && (Character.getType(removed.charAt(0)) == Character.SURROGATE
                                    || Character.getType(removed.charAt(0)) == Character.OTHER_SYMBOL)
                                    && emojiChars != null
                                    && emojiChars.size() > 0) {
                                // indexOf compares the recorded CharSequences with this one
                                // through equals and then drops only the first match.
                                int index = emojiChars.indexOf(removed);
                                if (index >= 0) {
                                    emojiChars.remove(index);
                                }
                            }
                        }
                    }
                }
            }, 500L);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count 2 means two chars were inserted, the size of a surrogate pair. Example: in a
            // 6-char text, start 4 gives 6 - 2 == 4, so the span is chars 4 to 6; start 1 gives
            // chars 1 to 3.
            if (count == 2) {
                CharSequence added = s.subSequence(start,
                        s.length() - count == start ? s.length() : start + count);
                new StringBuilder("messagerecipient added char :: ").append((Object) added);
                // Both SURROGATE and OTHER_SYMBOL count, so both the leading half
                // of a pair and single-char symbols are recorded.
                if (Character.getType(added.charAt(0)) == Character.SURROGATE || Character.getType(added.charAt(0)) == Character.OTHER_SYMBOL) {
                    // The list is created here too, in case it is null when the first symbol
                    // arrives.
                    if (emojiChars == null) {
                        emojiChars = new ArrayList<>();
                    }
                    emojiChars.add(added);
                    fromSend = false;
                }
            }
        }
    };
    private long lastClickTime = 0L;
    /**
     * Filters the list as the search text changes and shows the add button only while the text
     * looks like a phone number.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s and compares it with previousSearchText, so
            // filterRecipients runs only on a real change. previousSearchText is updated either
            // way.
            currentSearchText = searchField.getText().toString();
            if (!previousSearchText.equals(currentSearchText)) {
                filterRecipients(currentSearchText, "textchange");
            }
            previousSearchText = currentSearchText;
            // The clear button is visible only while the search field holds any text.
            if (s.length() > 0) {
                clearSearchButton.setVisibility(View.VISIBLE);
            } else {
                clearSearchButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // onTextChanged has already run filterRecipients, which copies the text into
            // searchNumber, so this check sees the current number. The button needs more than 2
            // characters, a phone-number match, a contact mode and a type other than 8; "12" keeps
            // it hidden whatever it matches.
            if (editable.toString().length() > 2 && StringUtils.isPhoneNumber(searchNumber.trim())
                    && selectionMode != 2 && messageRecipientType != 8) {
                sendButton.setClickable(true);
                sendButton.setEnabled(true);
                sendButton.setTextColor(-16777216);
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setClickable(false);
                sendButton.setEnabled(false);
                sendButton.setTextColor(activity.getResources().getColor(2131099794));
                sendButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Kind of screen, from the "type" argument. 1, 2, 4 and 5 are the share or forward kinds that
     * isShareOrForwardMessage accepts, 3 puts sharedPath into the composer, 5 sends
     * shareContactDetails, 6 and 8 edit group participants, and 0 is a plain new message.
     */
    public int messageRecipientType = 0;

    // Grows the compose box up to a fixed height once it exceeds the allowed line count.
    void adjustComposeHeight() {
        new StringBuilder("Current Lines Detected").append(composeMessage.getLineCount()).append(" maxLineCount::")
                .append(maxLineCount);
        // Runs on every pre-draw of the composer. On a 160 dpi screen, 5 lines exceeds
        // maxLineCount 4, so the area is pinned to maxComposeHeight and scrolls inside instead of
        // growing further.
        if (composeMessage.getLineCount() > maxLineCount) {
            new StringBuilder("Setting the height of composeMessage to ").append(maxComposeHeight);
            scrollParams.height = maxComposeHeight;
        } else {
            // Below the line limit the box sizes itself to its text.
            scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Posted so the scroll happens after the newly shown bubble has been laid out and the row's
     * width includes it.
     */
    private void scrollBubblesToEnd() {
        bubbleScrollView.post(new Runnable() {
            @Override
            public void run() {
                bubbleScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Returns null unless a view is alive, so callers must check before using the result.
     */
    public static MessageRecipientSelectionActivity getInstance() {
        return instance;
    }

    /**
     * Returns the shared list itself, so callers see later changes made through it.
     */
    public static List<MessageThread> getMessageThreads() {
        return messageThreads;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Applies only while the host is on page 3. There it hides the host's main views,
        // refreshes its state and sets the toolbar title for the current type.
        super.onActivityCreated(savedInstanceState);
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
            if (activity == null) {
                activity = HalfPriceAndroidClientActivity.getInstance();
            }
            activity.hideMainViews();
            HalfPriceAndroidClientActivity.refreshState();
            eventBus = EventBus.getDefault();
            // Share types get one of two fixed titles. Type 6 with no recipients and type 8 return
            // early with their own titles, and every other case falls through to the count title;
            // type 6 with a count of 3 shows that title with 3.
            if (isShareOrForwardMessage()) {
                if (messageRecipientType == 2) {
                    toolbar.setTitle(StringUtils.getString(2131625122));
                } else {
                    toolbar.setTitle(StringUtils.getString(2131624417));
                }
            } else {
                if (messageRecipientType == 6) {
                    if (getRecipientCount() <= 0) {
                        toolbar.setTitle(StringUtils.getString(2131624019));
                        return;
                    }
                } else if (messageRecipientType == 8) {
                    toolbar.setTitle(VoopeeApplication.getAppContext().getString(2131624331));
                    return;
                }
                // String.format fills the resource's placeholder with getRecipientCount().
                toolbar.setTitle(String.format(StringUtils.getString(2131624599), Integer.valueOf(getRecipientCount())));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds nothing and returns null unless the host is on page 3. Every widget field below
        // then stays unset, and onResume and onActivityCreated check a null toolbar or the same
        // page before using them.
        View view;
        if (HalfPriceAndroidClientActivity.getInstance().currentPage != 3) {
            view = null;
        } else {
            if (isShareOrForwardMessage()) {
                // messageRecipientType still holds its earlier value here, because the arguments
                // are read further down. A new fragment therefore starts in mode 0, and the
                // branches after the arguments block set the mode again.
                selectionMode = 2;
            } else {
                selectionMode = 0;
            }
            // Publishes this instance and resets the per-view static state before any widget is
            // built.
            instance = this;
            MessageRecipientSelectionActivity.active = true;
            isFirstLoad = true;
            MessageRecipientSelectionActivity.sessionCount = 0;
            groupId = null;
            messagesCache = MessagesCache.getInstance();
            view = inflater.inflate(2131427420, container, false);
            previousSearchText = " ";
            currentSearchText = "";
            if (activity == null) {
                activity = HalfPriceAndroidClientActivity.getInstance();
            }
            messagesManager = activity.messagesManager;
            // Created here when missing so the thread adapter below receives a list rather than
            // null.
            if (MessageRecipientSelectionActivity.messageThreads == null) {
                MessageRecipientSelectionActivity.messageThreads = new ArrayList<>();
            }
            if (messagesManager != null) {
                messagesManager.refresh();
            }
            ignoreScroll = false;
            lastScrollIndex = -1;
            savedScrollPosition = 0;
            HalfPriceAndroidClientActivity.refreshState();
            activity.hideMainViews();
            selectedNames = new ArrayList<>();
            // The adapters and sticky decoration are kept for the fragment's life. onDestroyView
            // nulls contactAdapter, which makes the next onCreateView build all three again.
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectionRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), this);
                threadAdapter = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                        MessageRecipientSelectionActivity.messageThreads, this);
                stickyDecoration = new StickyHeaderDecoration(contactAdapter);
            }
            view.findViewById(2131296963).setVisibility(View.GONE);
            membersContainer = (LinearLayout) view.findViewById(2131296310);
            membersWrapper = (LinearLayout) view.findViewById(2131296413);
            tabsLayout = (LinearLayout) view.findViewById(2131298098);
            membersContainer.setVisibility(View.VISIBLE);
            phoneLayout = (LinearLayout) view.findViewById(2131297298);
            contactPanel = (LinearLayout) view.findViewById(2131297354);
            composeMessage = (EditText) view.findViewById(2131296864);
            clearSearchButton = (Button) view.findViewById(2131296531);
            noResultText = (TextView) view.findViewById(2131298413);
            selectedHeaderLayout = (RelativeLayout) view.findViewById(2131297899);
            recipientHeaderText = (TextView) view.findViewById(2131298430);
            allContactsTab = (Button) view.findViewById(2131296511);
            voopeeTab = (Button) view.findViewById(2131296652);
            threadsTab = (Button) view.findViewById(2131296562);
            allContactsTab.setBackgroundResource(Common.getTabBackground());
            voopeeTab.setBackgroundResource(Common.getTabBackground());
            threadsTab.setBackgroundResource(Common.getTabBackground());
            voopeeTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
            overlayFrame = (FrameLayout) view.findViewById(2131297999);
            noContactsLayout = (LinearLayout) view.findViewById(2131297705);
            noVoopeeContactsLayout = (LinearLayout) view.findViewById(2131297712);
            noResultsLayout = (LinearLayout) view.findViewById(2131297708);
            attachmentButton = view.findViewById(2131296446);
            attachButton = (Button) view.findViewById(2131296537);
            sendMessageButton = (ImageButton) view.findViewById(2131296563);
            attachPanel = view.findViewById(2131296846);
            attachOverlay = view.findViewById(2131296845);
            checkedDrawable = Utils.getCheckedDrawable();
            uncheckedDrawable = VoopeeApplication.getInstance().getResources().getDrawable(2131232349);
            // Tapping anywhere in the bubble row moves focus to the composer.
            membersWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    composeMessage.requestFocus();
                }
            });
            composeScrollView = (ScrollView) view.findViewById(com.facebook.R.id.scrollView);
            // adjustComposeHeight writes its height straight into this params object.
            scrollParams = (LinearLayout.LayoutParams) composeScrollView.getLayoutParams();
            // low density screens get fewer lines before the compose box stops growing
            if (HalfPriceAndroidClientActivity.getInstance().getResources().getDisplayMetrics().densityDpi != 120
                    && HalfPriceAndroidClientActivity.getInstance().getResources().getDisplayMetrics().densityDpi != 160) {
                maxLineCount = 6;
            } else {
                maxLineCount = 4;
            }
            // Re-checks the composer height before every frame. Returning true lets that frame
            // draw.
            composeMessage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    adjustComposeHeight();
                    return true;
                }
            });
            // Keeps the newest line in view: after each edit the compose area scrolls to the
            // bottom. The scroll is posted so it runs after the resized text has been laid out.
            composeMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    composeScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            composeScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
            loadingProgress = (ProgressBar) view.findViewById(2131297760);
            // The toolbar belongs to the host activity, so every title set in this class changes
            // the host's shared toolbar.
            toolbar = HalfPriceAndroidClientActivity.getInstance().toolbar;
            // Same title choice as onActivityCreated, except that type 6 with recipients and type
            // 8 are handled inline instead of by an early return.
            if (isShareOrForwardMessage()) {
                if (messageRecipientType == 2) {
                    toolbar.setTitle(StringUtils.getString(2131625122));
                } else {
                    toolbar.setTitle(StringUtils.getString(2131624417));
                }
            } else if (messageRecipientType == 6) {
                if (getRecipientCount() <= 0) {
                    toolbar.setTitle(StringUtils.getString(2131624019));
                } else {
                    toolbar.setTitle(String.format(StringUtils.getString(2131624599), Integer.valueOf(getRecipientCount())));
                }
            } else if (messageRecipientType == 8) {
                toolbar.setTitle(StringUtils.getString(2131624331));
            } else {
                toolbar.setTitle(String.format(StringUtils.getString(2131624599), Integer.valueOf(getRecipientCount())));
            }
            // listDialog, infoDialog and confirmDialog are built once per view, each 268 dp wide
            // with pan-style soft input, and their buttons route to onClick through this.
            listDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
            listDialog.setContentView(2131427491);
            int dialogWidth = Utils.dpToPx(268);
            listDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            listDialogSearchText = (TextView) listDialog.findViewById(2131296828);
            listDialogLabel = (TextView) listDialog.findViewById(2131296826);
            listDialogList = (ListView) listDialog.findViewById(2131296829);
            listDialogCancelButton = (Button) listDialog.findViewById(2131296523);
            listDialogCancelButton.setOnClickListener(this);
            listDialogSearchText.setVisibility(View.GONE);
            listDialogLabel.setVisibility(View.GONE);
            listDialogList.setOnItemClickListener(this);
            // This call replaces the listener set on the line above, so tapping a row only
            // dismisses the dialog.
            listDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    listDialog.dismiss();
                }
            });
            // infoDialog and confirmDialog share one layout. infoDialog hides its second button,
            // and its message is replaced when confirmNoButton is pressed.
            infoDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
            infoDialog.setContentView(2131427390);
            infoDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            infoYesButton = (Button) infoDialog.findViewById(2131296590);
            infoNoButton = (Button) infoDialog.findViewById(2131296523);
            infoNoButton.setVisibility(View.GONE);
            infoMessageText = (TextView) infoDialog.findViewById(2131298256);
            infoMessageText.setText(StringUtils.getString(2131624690));
            infoYesButton.setOnClickListener(this);
            infoNoButton.setOnClickListener(this);
            confirmDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
            confirmDialog.setContentView(2131427390);
            confirmDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            confirmDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            confirmYesButton = (Button) confirmDialog.findViewById(2131296590);
            confirmNoButton = (Button) confirmDialog.findViewById(2131296523);
            confirmYesButton.setText(StringUtils.getString(2131625565));
            confirmNoButton.setText(StringUtils.getString(2131624837));
            confirmYesButton.setOnClickListener(this);
            confirmNoButton.setOnClickListener(this);
            // The all-contacts tab starts selected; share types switch to the threads tab further
            // down.
            allContactsTab.setSelected(true);
            allContactsTab.setTextColor(-1);
            // Inflated without a parent so it can be attached elsewhere later. Its text colour and
            // icon follow the current theme.
            recipientHeaderView = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance()).inflate(2131427632, null);
            TextView headerTextView = (TextView) recipientHeaderView.findViewById(2131297684);
            ImageView headerImageView = (ImageView) recipientHeaderView.findViewById(2131297091);
            headerTextView.setTextColor(ContextCompat.getColor(activity, Common.getThemeColorRes()));
            headerImageView.setImageDrawable(ContextCompat.getDrawable(activity, Common.getHeaderIcon()));
            contactPanelTop = (RelativeLayout) view.findViewById(2131297681);
            headerContainer = (LinearLayout) view.findViewById(2131298001);
            overlayText = (TextView) recipientHeaderView.findViewById(2131298203);
            overlayText.setText(StringUtils.getString(2131624215));
            contactList = (RecyclerView) view.findViewById(2131297479);
            progressContainer = (RelativeLayout) view.findViewById(2131297904);
            // Posted so the container is hidden after the first layout pass.
            progressContainer.post(new Runnable() {
                @Override
                public void run() {
                    progressContainer.setVisibility(View.GONE);
                }
            });
            fastScroller = (RecyclerViewFastScroller) view.findViewById(2131296944);
            // Built only when null: a fresh manager is attached, onResume will scroll to the top
            // once, and the contacts are reloaded.
            if (layoutManager == null) {
                layoutManager = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance()) {
                    @Override
                    public void onLayoutCompleted(RecyclerView.State state) {
                        super.onLayoutCompleted(state);
                        // hide the fast scroller shortly after layout if its bubble is not showing
                        safeHandler.removeCallbacksAndMessages(null);
                        // Each completed layout restarts a one-second countdown that ends in
                        // message 0 to MemorySafeHandler. removeCallbacksAndMessages(null) clears
                        // everything queued on the handler, so a layout inside the 500 ms window
                        // also drops an emoji check that composeTextWatcher posted there.
                        safeHandler.sendEmptyMessageDelayed(0, 1000L);
                    }
                };
                contactList.setLayoutManager(layoutManager);
                scrollToTop = true;
                reloadContacts();
            }
            // The fast scroller is wired to the list only on API 9 and later and is hidden on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                fastScroller.setRecyclerView(contactList);
                fastScroller.setViewsToUse(2131427672, 2131296945, 2131296946);
            } else {
                fastScroller.setVisibility(View.GONE);
            }
            contactList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Starting to drag the list hides the soft keyboard.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        ((InputMethodManager) activity.getSystemService("input_method"))
                                .hideSoftInputFromWindow(membersContainer.getWindowToken(), 0);
                    }
                }
            });
            sendButton = (Button) view.findViewById(2131297020);
            searchField = (EditText) view.findViewById(2131296918);
            bubbleScrollView = (HorizontalScrollView) view.findViewById(2131296311);
            // Shows the spinner and hides both empty-state layouts until filterRecipients or
            // hideProgress reveals the list.
            showProgress();
            // One touch listener serves both the root view and the cool bar. Its active flag gates
            // the cool bar and sticker buttons in onClick.
            emoticonTouchListener = new EmoticonTouchListener(this);
            view.setOnTouchListener(emoticonTouchListener);
            coolBarLayout = (LinearLayout) view.findViewById(2131297274);
            bottomBarLayout = (LinearLayout) view.findViewById(2131297330);
            coolBarLayout.setBackgroundResource(2131232401);
            coolBarLayout.setOnTouchListener(emoticonTouchListener);
            // attachPanelShown is static on the host, so the panel reopens in whatever state the
            // previous view left it.
            if (HalfPriceAndroidClientActivity.attachPanelShown) {
                coolBarLayout.setVisibility(View.VISIBLE);
                attachOverlay.setVisibility(View.VISIBLE);
            } else {
                coolBarLayout.setVisibility(View.GONE);
                attachOverlay.setVisibility(View.GONE);
            }
            newStickersIndicator = (ImageView) view.findViewById(2131296425);
            updateStickerIndicator();
            emoticonList = (HListView) view.findViewById(2131297390);
            // Both cool bar dialogs are cached on the host. When missing, each is created with its
            // "type" argument and stored back so later views reuse it; a construction failure is
            // only logged, and whatever the field then holds is stored.
            coolBarDialog = HalfPriceAndroidClientActivity.getInstance().coolBarDialog;
            secondaryCoolBar = HalfPriceAndroidClientActivity.getInstance().stickerCoolBarDialog;
            if (coolBarDialog == null) {
                try {
                    coolBarDialog = CoolBarDialog.newInstance();
                    Bundle args = new Bundle();
                    args.putString("type", StringUtils.getString(2131624337));
                    coolBarDialog.setArguments(args);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                HalfPriceAndroidClientActivity.getInstance().coolBarDialog = coolBarDialog;
            }
            if (secondaryCoolBar == null) {
                try {
                    secondaryCoolBar = CoolBarDialog.newInstance();
                    Bundle args = new Bundle();
                    args.putString("type", StringUtils.getString(2131625232));
                    secondaryCoolBar.setArguments(args);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                HalfPriceAndroidClientActivity.getInstance().stickerCoolBarDialog = secondaryCoolBar;
            }
            galleryButton = (ImageView) view.findViewById(2131296980);
            galleryButton.setOnClickListener(this);
            audioButton = (ImageView) view.findViewById(2131298507);
            audioButton.setOnClickListener(this);
            textToVoiceButton = (ImageView) view.findViewById(2131296666);
            textToVoiceButton.setOnClickListener(this);
            coolBarButton = (ImageView) view.findViewById(2131296887);
            coolBarButton.setOnClickListener(this);
            stickerButton = (ImageView) view.findViewById(2131298077);
            stickerButton.setOnClickListener(this);
            loadRecentEmoticons();
            // Rows of the recent-emoticon strip are cursors. Column 1 of the tapped row is
            // inserted at the composer's caret.
            emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof Cursor) {
                        composeMessage.getText().insert(composeMessage.getSelectionStart(), ((Cursor) item).getString(1));
                    }
                }
            });
            // Confirmation view used when audio is forwarded without auto-download. doForward
            // fills in its name and size fields, and the dialog's positive button calls
            // forwardAudio(null).
            mediaInfoView = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance()).inflate(2131427518, null);
            fileInfoHeader = (TextView) mediaInfoView.findViewById(2131298443);
            fileInfoSubHeader = (TextView) mediaInfoView.findViewById(2131298444);
            fileInfoNameValue = (TextView) mediaInfoView.findViewById(2131298456);
            fileInfoNameLabel = (TextView) mediaInfoView.findViewById(2131298455);
            fileInfoSizeValue = (TextView) mediaInfoView.findViewById(2131298454);
            fileInfoAcceptButton = (Button) mediaInfoView.findViewById(2131296572);
            fileInfoCheckBox = (CheckBox) mediaInfoView.findViewById(2131297608);
            fileInfoCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileInfoCheckBox.setButtonDrawable(fileInfoCheckBox.isChecked() ? checkedDrawable : uncheckedDrawable);
                }
            });
            alertBuilder = new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance())
                    .setTitle(StringUtils.getString(2131625315)).setView(mediaInfoView)
                    .setPositiveButton(StringUtils.getString(2131623998).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forwardAudio(null);
                        }
                    })
                    .setNegativeButton(StringUtils.getString(2131624110), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog = alertBuilder.create();
            // Cannot be dismissed with back or an outside touch, so the user must pick one of the
            // two buttons.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            attachButton.setOnClickListener(this);
            allContactsTab.setOnClickListener(this);
            voopeeTab.setOnClickListener(this);
            threadsTab.setOnClickListener(this);
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchField.setText("");
                }
            });
            searchField.setOnClickListener(this);
            sendMessageButton.setOnClickListener(this);
            composeMessage.addTextChangedListener(composeTextWatcher);
            sendMessageButton.setEnabled(false);
            // Records that the user touched the list. Returning false leaves the touch for the
            // RecyclerView to scroll with.
            contactList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ignoreScroll = true;
                    return false;
                }
            });
            sendButton.setOnClickListener(this);
            // watch the search field only after the initial text has been cleared
            searchField.post(new Runnable() {
                @Override
                public void run() {
                    searchField.addTextChangedListener(searchTextWatcher);
                }
            });
            searchField.setText("", TextView.BufferType.NORMAL);
            // The service holds a single listener, so this instance replaces any earlier one and
            // receives onRoomChanged from now on.
            NCESpeedChatServiceImpl.getInstance().roomChangeListener = this;
            // Attach buttons start disabled; updateAttachButtons enables them once a recipient
            // exists.
            disableAttachButtons();
            // The same layout is inflated twice: once for the invite dialog with its title and
            // checkbox, and once below for the limit dialog with both of those hidden.
            View inviteView = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance()).inflate(2131427706, null);
            inviteTitleText = (TextView) inviteView.findViewById(2131298247);
            inviteMessageText = (TextView) inviteView.findViewById(2131298256);
            inviteCheckBox = (CheckBox) inviteView.findViewById(2131297608);
            inviteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteCheckBox.setButtonDrawable(inviteCheckBox.isChecked() ? checkedDrawable : uncheckedDrawable);
                }
            });
            inviteMessageText.setText(StringUtils.getString(2131624204));
            inviteDialogBuilder = new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance()).setView(inviteView)
                    .setPositiveButton(StringUtils.getString(2131624907).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // a pending typed number has no name; a contact from the list has one
                            if (pendingName == null) {
                                // A typed number goes through addTypedRecipient and clears the
                                // search field. A contact from the list gets a bubble at the end
                                // of the row plus the adapter's selection toggle, the same steps
                                // addContact runs after its own checks.
                                addTypedRecipient(pendingNumber);
                                searchField.setText("");
                            } else {
                                View bubble = addBubble(createContactBubble(pendingContactId, pendingName, pendingNumber),
                                        membersContainer.getChildCount());
                                ContactSelectionRecyclerAdapter.toggleSelection(StringUtils.removePrefix(pendingNumber),
                                        String.valueOf(pendingContactId), bubble);
                                updateAttachButtons();
                                updateHeader();
                            }
                        }
                    })
                    .setNegativeButton(StringUtils.getString(2131624110), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            inviteDialog = inviteDialogBuilder.create();
            inviteDialog.setCancelable(false);
            inviteDialog.setCanceledOnTouchOutside(false);
            // Shown by addContact and the send button when 24 recipients are already selected
            // outside type 8.
            View limitView = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance()).inflate(2131427706, null);
            limitView.findViewById(2131298247).setVisibility(View.GONE);
            ((TextView) limitView.findViewById(2131298256)).setText(StringUtils.getString(2131624768));
            limitView.findViewById(2131297608).setVisibility(View.GONE);
            limitDialogBuilder = new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance());
            limitDialogBuilder.setView(limitView);
            limitDialogBuilder.setPositiveButton(StringUtils.getString(2131624907).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            limitDialog = limitDialogBuilder.create();
            limitDialog.setCancelable(false);
            limitDialog.setCanceledOnTouchOutside(false);
            fabButtonManager = new FabButtonManager();
            toolbarManager = new ToolbarManager();
            avatarManager = new AvatarManager();
            contactDetailsManager = new ContactDetailsManager();
            // Posted so that both fields end up empty after any text restored during view
            // creation; a shared text (type 3), which onResume puts in the composer, stays. The
            // post runs after that onResume: the view hands it to the handler when the
            // transaction attaches it, and the same transaction resumes the fragment.
            composeMessage.post(new Runnable() {
                @Override
                public void run() {
                    if (messageRecipientType != 3) {
                        composeMessage.setText("");
                    }
                    searchField.setText("");
                }
            });
            // Arguments are read only after the title and mode choices above, which therefore used
            // the field's earlier value. The branches below and onResume apply the type read here.
            Bundle arguments = getArguments();
            if (arguments != null) {
                new StringBuilder("path ").append(arguments.getString("path"));
                new StringBuilder("type ").append(arguments.getInt("type"));
                new StringBuilder("shareContactDetails ").append(arguments.getString("shareContactDetails"));
                messageRecipientType = arguments.getInt("type");
                sharedPath = arguments.getString("path");
                shortUrl = arguments.getString("shortUrl");
                shareContactDetails = arguments.getString("shareContactDetails");
                groupMembers = arguments.getStringArrayList("groupMembers");
                // Depends on groupMembers from the line above.
                contactIds = resolveContactIds();
                isOneMusic = arguments.getBoolean("isOneMusic");
            }
            // Registers for thread-list loads; onConversationsLoaded refilters only under the
            // share conditions.
            NCEConversationsImpl.getInstance().loaderListener = this;
            // Share types open on the thread list: sticky headers off, threads tab selected, mode
            // 2 and a thread load with refresh.
            if (isShareOrForwardMessage()) {
                if (noContactsLayout != null) {
                    noContactsLayout.setVisibility(View.GONE);
                }
                contactList.removeItemDecoration(stickyDecoration);
                decorationAdded = false;
                toolbar.setTitle(headerText);
                selectedHeaderLayout.setVisibility(View.GONE);
                threadsTab.setSelected(true);
                threadsTab.setTextColor(-1);
                voopeeTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                voopeeTab.setSelected(false);
                allContactsTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                allContactsTab.setSelected(false);
                hideNoContacts();
                selectionMode = 2;
                loadThreads(true);
            } else if (messageRecipientType != 6 && messageRecipientType != 8) {
                selectionMode = 0;
                filterRecipients(currentSearchText, "SHOW_ALL_CONTACT_LIST");
            } else {
                selectionMode = 1;
                toggledNumbers = new ArrayList<>();
                toggledNames = new ArrayList<>();
                currentSearchText = "";
                filterRecipients("", "ADD_PARTICIPANTS");
                String[] participants;
                // Type 6 takes its members from NewGroupFragment, type 8 from the "groupMembers"
                // argument.
                if (messageRecipientType == 6) {
                    participants = NewGroupFragment.getGroupMembers();
                } else {
                    String[] memberArray = new String[groupMembers.size()];
                    participants = groupMembers.toArray(memberArray);
                }
                new StringBuilder("groupMembers :: ").append(groupMembers.toString());
                if (participants != null && participants.length > 0) {
                    List<String> participantList = Arrays.asList(participants);
                    tempMembers = new ArrayList<>(participantList);
                    updateHeader();
                    // Marks each known contact among the members as selected in MessagesCache,
                    // with the prefix stripped. In type 6 the loop stops at the first entry equal
                    // to the user's number, so members [A, own, B] mark only A; type 8 skips that
                    // break, and the own-number test below leaves the user out instead.
                    for (int index = 0; index < participants.length; index++) {
                        new StringBuilder("participants[index] :: ").append(participants[index]);
                        if (messageRecipientType != 8 && participants[index].equals(Common.getInstance().getMyNumber())) {
                            break;
                        }
                        if (ContactDetailsManager.hasContact(participants[index])
                                && !participants[index].equals(Common.getInstance().getMyNumber())) {
                            MessagesCache.getSelectedNumbers().put(StringUtils.removePrefix(participants[index]), null);
                        }
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Resets the static and cached state this view set up, so the next onCreateView starts
        // with an empty selection.
        super.onDestroyView();
        instance = null;
        selectionMode = 0;
        // the people mode that sendSharedContact set ends with the selection
        if (HalfPriceAndroidClientActivity.getInstance().peopleManager != null) {
            HalfPriceAndroidClientActivity.getInstance().peopleManager.mode = 0;
        }
        lastScrollIndex = -1;
        savedScrollPosition = 0;
        ignoreScroll = false;
        if (composeMessage != null) {
            composeMessage.setText("");
        }
        sessionCount = 0;
        if (messagesManager != null) {
            messagesManager.isSpecialRecipient = false;
        }
        initialized = false;
        active = false;
        currentSearchText = "";
        selectedThread = null;
        if (membersContainer != null) {
            // Passes true so the selection maps and caches are both cleared and released.
            clearSelection(true);
        }
        contactAdapter = null;
        if (addressBuffer != null) {
            addressBuffer.setLength(0);
        }
        loadCount = 0;
        currentAddress = "";
        decorationAdded = false;
        // Forces the next view to build and attach a new layout manager.
        layoutManager = null;
    }

    @Override
    public void onPause() {
        // headerText is dropped on every pause; onResume sets it again for the types that use it.
        super.onPause();
        headerText = null;
        new StringBuilder("MessageRecipient onPause... isRemoving()::").append(isRemoving());
        // An audio recording in progress is stopped first. A finished recording with preview
        // checked only releases the player; otherwise it is sent.
        if (audioDialog != null && audioDialog.isRecording()) {
            audioDialog.stopRecording();
            audioDialog.hideActionBar();
            if (MMSAudioDialog.recordingDone) {
                if (audioDialog.isPreviewChecked()) {
                    audioDialog.releasePlayer();
                } else {
                    audioDialog.send(false);
                }
            }
            if (!audioDialog.cancelled) {
                boolean callActive = CallScreenActivity.isActive;
            }
        }
        // Drafts are saved only when the fragment is being removed, and only while the host is on
        // page 3 or its people manager is in mode 2.
        if (isRemoving()) {
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                    || HalfPriceAndroidClientActivity.getInstance().peopleManager != null
                    && HalfPriceAndroidClientActivity.getInstance().peopleManager.mode == 2) {
                if (composeMessage != null) {
                    draftText = composeMessage.getText().toString();
                }
                // Refreshes currentAddress from the bubbles before it becomes the draft address;
                // an address with several recipients is reformatted with formatAddresses.
                updateAddresses(false);
                draftAddress = currentAddress.contains(";") ? StringUtils.formatAddresses(currentAddress) : currentAddress;
                if (!TextUtils.isEmpty(draftText)) {
                    // isRemoving is read now on the UI thread, because the save runs later on a
                    // separate thread.
                    final boolean removing = isRemoving();
                    if (draftAddress != null) {
                        // The static flag is raised and the details view's draft is cleared before
                        // the save thread starts.
                        SMSDetailsView.isDraftSaving = true;
                        if (HalfPriceAndroidClientActivity.getInstance() != null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.clearDraftMessage();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (messagesManager != null && messagesManager.smsDetailsView != null) {
                                    messagesManager.smsDetailsView.saveDraft(draftAddress, draftText, removing);
                                }
                            }
                        }, "SaveDraftThread").start();
                    }
                }
            }
            if (HalfPriceAndroidClientActivity.pendingRecipientReset) {
                HalfPriceAndroidClientActivity.pendingRecipientReset = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop keep the static active flag equal to whether this fragment is
        // started.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null toolbar means onCreateView built no view, so the whole resume step is skipped.
        if (toolbar != null) {
            if (fabButtonManager != null) {
                fabButtonManager.hide();
            }
            // The details view's unread pop-up is hidden whenever this screen resumes.
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null
                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.unreadPopUp != null) {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.unreadPopUp.setVisibility(View.GONE);
            }
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
                HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
                HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString("FastScrollRecyclerView", "MessageRecipientSelectionActivity");
                if (activity == null) {
                    activity = HalfPriceAndroidClientActivity.getInstance();
                }
                activity.hideMainViews();
                // refreshState is skipped while the messages manager is in state 2.
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.state != 2) {
                    HalfPriceAndroidClientActivity.refreshState();
                }
                // restore bubbles for recipients picked before the view was recreated
                if (bubbleViews.size() == 0 && selectedRecipients.size() != 0) {
                    for (int i = 0; i < selectedRecipients.size(); i++) {
                        // Each entry is a list item string split on '\0': field 0 is the name, 1
                        // the contact id and 4 the number. Field 8 must also parse as a long,
                        // though its value is discarded.
                        long contactId = Long.valueOf(selectedRecipients.get(i).split("\0")[1]);
                        Long.valueOf(selectedRecipients.get(i).split("\0")[8]).longValue();
                        addContact(contactId, selectedRecipients.get(i).split("\0")[0], selectedRecipients.get(i).split("\0")[4]);
                    }
                    // Cleared only after the loop, so a clearSelection triggered meanwhile still
                    // keeps selectedRecipients.
                    pendingLoad = false;
                }
                // Title choice: the remaining types set a default headerText when the toolbar has
                // no title; type 6 uses headerText and type 8 a fixed title, and both hide the
                // tabs; type 2 gets one fixed title and types 1, 4 and 5 another.
                if (messageRecipientType != 2 && messageRecipientType != 5 && messageRecipientType != 4
                        && messageRecipientType != 1) {
                    if (messageRecipientType != 6 && messageRecipientType != 8) {
                        if (toolbar.getTitle() == null) {
                            headerText = StringUtils.getString(2131625384);
                        }
                    } else {
                        if (messageRecipientType == 6) {
                            headerText = StringUtils.getString(2131624019);
                        } else {
                            toolbar.setTitle(StringUtils.getString(2131624331));
                        }
                        tabsLayout.setVisibility(View.GONE);
                    }
                } else if (messageRecipientType == 2) {
                    toolbar.setTitle(StringUtils.getString(2131625122));
                } else {
                    toolbar.setTitle(StringUtils.getString(2131624417));
                }
                // updateHeader then appends the recipient count to headerText outside mode 2 and
                // type 8.
                updateHeader();
                // Only share types can switch to the thread list.
                if (isShareOrForwardMessage()) {
                    threadsTab.setVisibility(View.VISIBLE);
                } else {
                    threadsTab.setVisibility(View.GONE);
                    voopeeTab.setBackgroundResource(Common.getTabBackground());
                }
                // The compose panel is shown only for types 0 and 3, and there a leftover mode 2
                // falls back to 0.
                if (messageRecipientType != 0 && messageRecipientType != 3) {
                    contactPanel.setVisibility(View.GONE);
                } else {
                    if (selectionMode == 2) {
                        selectionMode = 0;
                    }
                    contactPanel.setVisibility(View.VISIBLE);
                }
                new StringBuilder("path on OnCreateView :: ").append(sharedPath);
                Bundle arguments = getArguments();
                if (arguments != null) {
                    new StringBuilder("path onResume").append(arguments.getString("path"));
                    new StringBuilder("type onResume").append(arguments.getInt("type"));
                }
                if ((sharedPath == null || sharedPath.equals("") || !SmsMmsUtils.getJsonValue(sharedPath, "path").equals(""))
                        && sharedPath != null && !sharedPath.equals("")
                        && (sharedPath.contains("_VOX") || sharedPath.contains(".m4a"))) {
                    SmsMmsUtils.getJsonValue(sharedPath, "path").equals("");
                }
                // Type 3 puts the shared text into the composer. The clearing task posted from
                // onCreateView skips type 3, so the text stays.
                if (sharedPath != null && messageRecipientType == 3) {
                    new StringBuilder("sharedContact :: ").append(sharedPath);
                    composeMessage.requestFocus();
                    composeMessage.setText(sharedPath);
                }
                // Runs once after onCreateView has made a new layout manager.
                if (scrollToTop) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    scrollToTop = false;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A click is handled only when at least 1000 ms have passed since lastClickTime.
        if ((view != galleryButton || view != textToVoiceButton || view != audioButton || view != stickerButton
                || view != infoYesButton || view != sendMessageButton || updateAddresses(true))
                && SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
            // Only the gallery, text-to-voice, audio, cool bar and sticker buttons refresh
            // lastClickTime, but the check above covers every view handled here, so for one second
            // after one of them any other button is ignored too.
            if (view == galleryButton || view == textToVoiceButton || view == audioButton || view == coolBarButton
                    || view == stickerButton) {
                lastClickTime = SystemClock.elapsedRealtime();
            }
            // Falls back to the host's manager if onCreateView found none.
            if (messagesManager == null) {
                messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
            }
            // Adds the number typed in the search field as a recipient.
            if (view == sendButton) {
                // The user's own number is refused, compared with the prefix removed on both
                // sides.
                if (StringUtils.removePrefix(StringUtils.cleanNumber(searchNumber))
                        .equals(StringUtils.removePrefix(Common.getInstance().getMyNumber()))) {
                    SnackBarManager.show(contactList, StringUtils.getString(2131624788));
                    return;
                }
                // At 24 recipients the limit dialog opens instead, except in type 8.
                if (getRecipientCount() >= 24 && messageRecipientType != 8) {
                    if (limitDialog != null && !limitDialog.isShowing()) {
                        limitDialog.show();
                    }
                    return;
                }
                // A number starting with "01" gets "6" in front, e.g. "0123" becomes "60123",
                // before the duplicate check.
                if (searchNumber.startsWith("01")) {
                    searchNumber = "6" + searchNumber;
                }
                String number = searchNumber;
                // A number counts as a duplicate when it is already a key, with or without its
                // prefix.
                if (!phoneNumberToId.containsKey(StringUtils.removePrefix(number.trim()))
                        && !phoneNumberToId.containsKey(number.trim())) {
                    if (getRecipientCount() >= 24 && messageRecipientType != 8) {
                        if (limitDialog != null && !limitDialog.isShowing()) {
                            limitDialog.show();
                        }
                    } else if (!TextUtils.isEmpty(number.trim())) {
                        // Accepted only with at least three characters after cleaning, a
                        // phone-number match, and text that differs from one fixed resource string
                        // with its '+' removed. Anything else gets an error snackbar.
                        if (StringUtils.cleanNumber(number).length() >= 3 && StringUtils.isPhoneNumber(number.trim())
                                && !number.equals(StringUtils.getString(2131624675).replace("+", ""))) {
                            // The invite dialog is offered only when someone is already selected
                            // and either the single current address fails allVoopeeNumbers or the
                            // new number does. An empty selection always adds directly.
                            if (phoneNumberToId.size() > 0 && (phoneNumberToId.size() == 1
                                    && !SmsMmsUtils.allVoopeeNumbers(currentAddress) || !SmsMmsUtils.allVoopeeNumbers(number))) {
                                HalfPriceAndroidClientActivity.getInstance();
                                if (NceAppSettings.Messaging.isInviteEnabled() && messageRecipientType != 6
                                        && messageRecipientType != 8) {
                                    inviteCheckBox.setChecked(false);
                                    inviteCheckBox.setButtonDrawable(uncheckedDrawable);
                                    showInviteDialog();
                                    // A null pendingName tells the invite dialog's positive button
                                    // to treat pendingNumber as a typed number.
                                    pendingName = null;
                                    pendingNumber = number;
                                } else {
                                    addTypedRecipient(number);
                                    searchField.setText("");
                                }
                            } else {
                                addTypedRecipient(number);
                                searchField.setText("");
                            }
                        } else {
                            SnackBarManager.show(contactList, StringUtils.getString(2131624521));
                        }
                    }
                } else {
                    // A duplicate gets a snackbar and the search field is cleared.
                    SnackBarManager.show(contactList, StringUtils.getString(2131624040));
                    searchField.setText("");
                }
            } else if (view == sendMessageButton) {
                // With no bubbles, a dialog explains that a recipient is needed. Otherwise several
                // addresses need a room first, and a single address sends directly.
                if (bubbleViews.size() == 0) {
                    try {
                        if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                            GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                    .setType(21);
                            dialog.title = StringUtils.getString(2131624907).toUpperCase();
                            dialog.positiveText = "";
                            GenericMaterialDialog.TAG = StringUtils.getString(2131624862);
                            dialog.setMessage(StringUtils.getString(2131624861)).show();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                new StringBuilder("currentAddress::").append(currentAddress);
                if (currentAddress.contains(";")) {
                    createGroupRoom();
                } else {
                    doSendMessage(null, null, false);
                }
            } else if (view == galleryButton) {
                // Without storage read permission the chooser is not opened; permission is
                // requested with code 888 and PermissionUtils.permissionCallback takes over from
                // there.
                if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                        "android.permission.READ_EXTERNAL_STORAGE")) {
                    HomeScreenMediaChooser.selectedBucket = null;
                    pickMedia();
                } else {
                    PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(),
                            "android.permission.READ_EXTERNAL_STORAGE", getResources().getString(2131625109), 888, 0,
                            PermissionUtils.permissionCallback);
                }
            } else if (view == textToVoiceButton) {
                Common.getInstance();
                Common.hideKeyboard(activity);
                // Refused for one fixed address and for any address containing a fixed keyword.
                // Otherwise any choice in the bottom sheet starts a picker for any file type with
                // request code 300.
                if (!currentAddress.equals(StringUtils.getString(2131624675).replace("+", ""))
                        && !currentAddress.toLowerCase().contains("voopee")) {
                    BottomSheet.Builder builder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
                    builder.title(StringUtils.getString(2131624106) + " ");
                    BottomSheet.Builder sheetBuilder = builder.sheet(2131492935);
                    sheetBuilder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            startActivityForResult(intent, 300);
                        }
                    });
                    sheetBuilder.show();
                } else {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackBarManager.show(contactList, StringUtils.getString(2131624521));
                        }
                    });
                }
            } else if (view == listDialogCancelButton) {
                listDialog.dismiss();
            } else if (view == audioButton) {
                // Audio needs every permission in audioPermissions; otherwise they are requested
                // with code 333.
                if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.audioPermissions)) {
                    showAudioDialog();
                } else {
                    PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(),
                            getResources().getString(2131625104), 333, 333, PermissionUtils.permissionCallback,
                            PermissionUtils.audioPermissions);
                }
            } else if (view == infoYesButton) {
                infoDialog.dismiss();
            } else if (view == infoNoButton) {
                infoDialog.dismiss();
            } else if (view == confirmNoButton) {
                // Declining the confirmation replaces the info dialog's message and shows that
                // dialog instead.
                confirmDialog.dismiss();
                infoMessageText.setText(StringUtils.getString(2131624610));
                try {
                    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                        infoDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view == allContactsTab) {
                // Each tab ignores a click while it is already selected. Selecting this one
                // restores sticky headers, shows the fast scroller only when the list is scrolled
                // past its first row, and keeps the add button for a phone-number search.
                if (allContactsTab.isSelected()) {
                    return;
                }
                if (!decorationAdded) {
                    contactList.addItemDecoration(stickyDecoration);
                    decorationAdded = true;
                }
                allContactsTab.setSelected(true);
                allContactsTab.setTextColor(-1);
                voopeeTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                voopeeTab.setSelected(false);
                threadsTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                threadsTab.setSelected(false);
                if (fastScroller != null && layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 0
                        && selectionMode != 2) {
                    fastScroller.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(searchNumber) && StringUtils.isPhoneNumber(searchNumber.trim())) {
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(true);
                    sendButton.setTextColor(-16777216);
                    sendButton.setClickable(true);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
                // Mode 0 is set before filtering so filterRecipients takes a contact path.
                selectionMode = 0;
                updateHeader();
                filterRecipients(currentSearchText, "onclick all");
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
            } else if (view == voopeeTab) {
                if (voopeeTab.isSelected()) {
                    return;
                }
                if (!decorationAdded) {
                    contactList.addItemDecoration(stickyDecoration);
                    decorationAdded = true;
                }
                // Mode 1 is set before updateHeader and filterRecipients run, so both see the new
                // mode.
                selectionMode = 1;
                updateHeader();
                filterRecipients(currentSearchText, "onclick voopee");
                voopeeTab.setSelected(true);
                voopeeTab.setTextColor(-1);
                threadsTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                threadsTab.setSelected(false);
                allContactsTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                allContactsTab.setSelected(false);
                if (fastScroller != null && layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 0
                        && selectionMode != 2) {
                    fastScroller.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(searchNumber) && StringUtils.isPhoneNumber(searchNumber.trim())) {
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(true);
                    sendButton.setClickable(true);
                    sendButton.setTextColor(-16777216);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
            } else if (view == threadsTab) {
                if (threadsTab.isSelected()) {
                    return;
                }
                // The thread list drops the sticky headers and the fast scroller, clears the
                // selection without releasing caches, and loads the threads with refresh.
                contactList.removeItemDecoration(stickyDecoration);
                decorationAdded = false;
                if (fastScroller != null) {
                    fastScroller.setVisibility(View.GONE);
                }
                // false keeps the MessagesCache containers alive so they can be refilled; only
                // their contents and the bubble maps are emptied.
                clearSelection(false);
                selectedHeaderLayout.setVisibility(View.GONE);
                hideNoContacts();
                hideNoVoopeeContacts();
                threadsTab.setSelected(true);
                threadsTab.setTextColor(-1);
                voopeeTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                voopeeTab.setSelected(false);
                allContactsTab.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getTabTextColor()));
                allContactsTab.setSelected(false);
                fastScroller.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                // Mode 2 is set before filterRecipients so it takes the thread path.
                selectionMode = 2;
                updateHeader();
                filterRecipients(currentSearchText, "on click message");
                loadThreads(true);
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
            } else if (view == coolBarButton) {
                // Works only while emoticonTouchListener is active. With the keyboard up, the
                // keyboard is hidden and the dialog waits for the poll below.
                if (emoticonTouchListener.active) {
                    if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                        showCoolBar();
                    } else {
                        Common.getInstance();
                        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                        // wait for the keyboard to close before showing the dialog
                        if (keyboardTimer != null) {
                            keyboardTimer.cancel();
                        }
                        keyboardTimer = new Timer();
                        // Polls on the Timer's own thread every 10 ms starting at once; the dialog
                        // is shown on the UI thread after the keyboard is reported hidden.
                        keyboardTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                                    if (keyboardTimer != null) {
                                        keyboardTimer.cancel();
                                        keyboardTimer = null;
                                    }
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showCoolBar();
                                        }
                                    });
                                }
                            }
                        }, 0L, 10L);
                    }
                }
            } else if (view == stickerButton) {
                // Also needs the host's flagG. In messages state 8 with the compose panel showing,
                // a recipient is required first, which updateAddresses(true) checks and explains
                // to the user.
                if (emoticonTouchListener.active && HalfPriceAndroidClientActivity.flagG) {
                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8
                            && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()
                            && !updateAddresses(true)) {
                        return;
                    }
                    if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                        showStickerDialog();
                    } else {
                        Common.getInstance();
                        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                        if (keyboardTimer != null) {
                            keyboardTimer.cancel();
                        }
                        keyboardTimer = new Timer();
                        keyboardTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                                    if (keyboardTimer != null) {
                                        keyboardTimer.cancel();
                                        keyboardTimer = null;
                                    }
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showStickerDialog();
                                        }
                                    });
                                }
                            }
                        }, 0L, 10L);
                    }
                }
            } else if (view == attachButton) {
                // A visible panel toggles closed here; the static attachPanelShown
                // follows it.
                if (coolBarLayout.getVisibility() == View.VISIBLE) {
                    attachButton.setPressed(false);
                    attachButton.setBackgroundResource(2131232313);
                    coolBarLayout.setVisibility(View.GONE);
                    attachOverlay.setVisibility(View.GONE);
                    HalfPriceAndroidClientActivity.attachPanelShown = false;
                } else {
                    attachButton.setBackgroundResource(2131232312);
                    coolBarLayout.setVisibility(View.VISIBLE);
                    attachOverlay.setVisibility(View.VISIBLE);
                    HalfPriceAndroidClientActivity.attachPanelShown = true;
                }
            }
            // Suppresses the host's transition animation after every handled click.
            activity.overridePendingTransition(0, 0);
        }
    }

    public final void onThreadSelected(MessageThread thread) {
        // Only thread mode responds. A thread with an unloaded room, a group id and status 0 first
        // fetches room info. A multi-address thread whose group id contains a letter, with status
        // 0 and no media share, gets a new room. Anything else forwards at once. Group id "g12"
        // passes the letter test; "123" does not.
        if (selectionMode == 2) {
            this.selectedThread = thread;
            if (this.selectedThread != null && this.selectedThread.roomLoaded == 0
                    && !TextUtils.isEmpty(this.selectedThread.groupId) && this.selectedThread.roomStatus == 0) {
                requestRoomInfo();
            } else if (this.selectedThread.address.contains(";") && this.selectedThread.groupId.matches(".*[a-zA-Z]+.*")
                    && this.selectedThread.roomStatus == 0 && !isMediaShare()) {
                // Kept so doForward can rewrite stored rows from this old group id to the new one.
                previousGroupId = this.selectedThread.groupId;
                createGroupRoom();
            } else {
                doForward(null, null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Clears the scroll markers, then toggles the tapped item in selectedRecipients. Its
        // bubble is removed when MessagesCache already marks its prefixless number; otherwise the
        // contact is added through addContact.
        ignoreScroll = false;
        lastScrollIndex = -1;
        // Items are '\0'-separated strings: field 0 is the name, 1 the contact id and 4 the
        // number, and field 8 must parse as a long.
        String item = (String) parent.getItemAtPosition(position);
        new StringBuilder("aitem != null::").append(String.valueOf(item != null));
        new StringBuilder("aitem::").append(item != null ? item : "");
        if (item != null) {
            String contactId = item.split("\0")[1];
            Long.valueOf(item.split("\0")[8]).longValue();
            String name = item.split("\0")[0];
            String number = item.split("\0")[4];
            if (selectedRecipients.contains(item)) {
                selectedRecipients.remove(item);
            } else {
                selectedRecipients.add(item);
            }
            if (MessagesCache.getSelectedNumbers() != null
                    && MessagesCache.getSelectedNumbers().containsKey(StringUtils.removePrefix(number))) {
                String key = StringUtils.removePrefix(number);
                // toggleSelection hands back the view to take out of the bubble row; all three
                // maps lose the prefixless key.
                View bubble = ContactSelectionRecyclerAdapter.toggleSelection(key, contactId, null);
                phoneNumberToId.remove(key);
                bubbleViews.remove(key);
                phoneIdToContactInfo.remove(key);
                new StringBuilder("phoneIdToNameNumberContactIdMappings::").append(phoneIdToContactInfo);
                membersContainer.removeView(bubble);
                // This title update after a removal is the same one the bubble's remove button
                // performs.
                if (isShareOrForwardMessage()) {
                    if (membersContainer.getChildCount() > 0) {
                        toolbar.setTitle(StringUtils.getString(2131625122)
                                .concat(VoopeeApplication.getAppContext().getString(2131624598,
                                Integer.valueOf(membersContainer.getChildCount()))));
                    } else {
                        toolbar.setTitle(StringUtils.getString(2131625122));
                    }
                } else if (messageRecipientType == 6) {
                    if (membersContainer.getChildCount() <= 0) {
                        toolbar.setTitle(StringUtils.getString(2131624019));
                    } else {
                        toolbar.setTitle(String.format(StringUtils.getString(2131624599),
                                Integer.valueOf(membersContainer.getChildCount())));
                    }
                } else if (messageRecipientType == 8) {
                    toolbar.setTitle(StringUtils.getString(2131624331));
                } else {
                    toolbar.setTitle(String.format(StringUtils.getString(2131624599),
                            Integer.valueOf(membersContainer.getChildCount())));
                }
                // With nothing left in the bubble scroll view, both number maps are emptied too.
                if (bubbleScrollView.getChildCount() == 0) {
                    phoneNumberToId.clear();
                    phoneIdToContactInfo.clear();
                }
                updateAttachButtons();
                updateHeader();
                // Removing the last bubble also empties selectedRecipients.
                if (bubbleViews.size() == 0) {
                    selectedRecipients.clear();
                }
            } else {
                addContact(Long.valueOf(contactId).longValue(), name, number);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recreates the app directories first if they are missing.
        if (!SmsMmsUtils.appDirectoriesExist()) {
            VoopeeApplication.initialize();
        }
        // Hides and disables the composer for every result; onMediaCancelled or
        // restoreAttachmentUi bring it back.
        composeMessage.clearFocus();
        composeMessage.setEnabled(false);
        composeMessage.setVisibility(View.GONE);
        BitmapUtils.isLoading = false;
        // Elements 0 and 1 of the parsed groupId become the preview's group id and group name.
        String[] groupDetails = SmsMmsUtils.parseGroupId(groupId);
        // Request codes: 100 is the camera photo from captureImage and 500 the recorder from
        // recordVideo. 400 and 200 are gallery video and photo, 600 the media chooser from
        // pickMedia, 300 the file picked from the text-to-voice sheet, and 17 the sticker from
        // pickSticker.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Registers the captured file in MediaStore under its path with a JPEG MIME type
                // before previewing it.
                ContentValues values = new ContentValues();
                values.put("_data", mediaImagePath);
                values.put("mime_type", "image/jpeg");
                HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                showMediaPreview(mediaImagePath, "", Constants.photoFromCameraTag, currentAddress, groupDetails[0],
                        groupDetails[1], 0, "");
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 500) {
            // A recorder result carries the video and thumbnail paths as extras.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    data.getStringExtra("videopath");
                    showMediaPreview(data.getStringExtra("videopath"), data.getStringExtra("thumbnailpath"),
                            Constants.videoFromCameraTag, currentAddress, groupDetails[0], groupDetails[1], 0, "");
                } else {
                    onMediaCancelled();
                }
            } else if (resultCode == 2) {
                // Result code 2 from the recorder clears videoCamFromBack and opens the recorder
                // again.
                MessagesManager.videoCamFromBack = false;
                recordVideo();
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 400) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes only when data and its URI are both non-null.
                if (data != null && (data == null || data.getData() != null)) {
                    mediaUri = data.getData();
                    // The path comes from the _data column: a row with no value gives "", and a
                    // query with no row falls back to the URI text.
                    String[] projection = {"_data", "_display_name"};
                    Cursor cursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                            .query(mediaUri, projection, null, null, null);
                    String path;
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        if (cursor.getString(columnIndex) != null) {
                            path = cursor.getString(columnIndex);
                        } else {
                            path = "";
                        }
                    } else {
                        path = mediaUri.toString();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Checks in order: an MP4 extension ignoring case, a size of at most 20 MB,
                    // and an existing file; a 25 MB .mp4 fails the second check. Each failure
                    // shows its own snackbar and restores the composer.
                    if (!SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("MP4")) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarManager.show(contactList, StringUtils.getString(2131624746));
                                onMediaCancelled();
                            }
                        });
                    } else if (SmsMmsUtils.getFileSizeMb(path) > 20.0) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarManager.show(contactList, StringUtils.getString(2131624697));
                                onMediaCancelled();
                            }
                        });
                    } else if (!new File(path).exists()) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarManager.show(contactList, StringUtils.getString(2131624691));
                                onMediaCancelled();
                            }
                        });
                    } else {
                        // The preview gets the URI text; the resolved path serves only the checks
                        // above.
                        showMediaPreview(mediaUri.toString(), "", Constants.videoFromGalleryTag, currentAddress,
                                groupDetails[0], groupDetails[1], 0, "");
                    }
                } else {
                    onMediaCancelled();
                }
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 200) {
            // Photos need only a URI; no size or type check is made.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && (data == null || data.getData() != null)) {
                    mediaUri = data.getData();
                    showMediaPreview(mediaUri.toString(), "", Constants.photoFromGalleryTag, currentAddress,
                            groupDetails[0], groupDetails[1], 0, "");
                } else {
                    onMediaCancelled();
                }
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 600) {
            // Chooser result: an image MIME type or a .jpg, .png or .jpeg name is previewed as a
            // photo, and a video MIME type or an .mp4 name goes through the same checks as request
            // 400. A result matching neither shows nothing and leaves the composer hidden.
            BitmapUtils.isLoading = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    mediaUri = data.getData();
                    // && binds tighter than ||, so a non-null image MIME type alone is enough; a
                    // URI ending in ".PNG" also matches after lowercasing.
                    if (data.getType() != null && data.getType().contains("image")
                            || mediaUri.toString().toLowerCase().endsWith(".jpg")
                            || mediaUri.toString().toLowerCase().contains(".jpeg")
                            || mediaUri.toString().toLowerCase().endsWith(".png")) {
                        showMediaPreview(mediaUri.toString(), "", Constants.photoFromGalleryTag, currentAddress,
                                groupDetails[0], groupDetails[1], 0, "");
                    } else if (data.getType() != null && data.getType().contains("video")
                            || mediaUri.toString().toLowerCase().endsWith(".mp4")) {
                        String[] projection = {"_data", "_display_name"};
                        Cursor cursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                                .query(mediaUri, projection, null, null, null);
                        String path;
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("_data");
                            if (cursor.getString(columnIndex) != null) {
                                path = cursor.getString(columnIndex);
                            } else {
                                path = "";
                            }
                        } else {
                            path = mediaUri.toString();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (!SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("MP4")) {
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackBarManager.show(contactList, StringUtils.getString(2131624746));
                                    onMediaCancelled();
                                }
                            });
                        } else if (SmsMmsUtils.getFileSizeMb(path) > 20.0) {
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackBarManager.show(contactList, StringUtils.getString(2131624697));
                                    onMediaCancelled();
                                }
                            });
                        } else if (!new File(path).exists()) {
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackBarManager.show(contactList, StringUtils.getString(2131624691));
                                    onMediaCancelled();
                                }
                            });
                        } else {
                            showMediaPreview(mediaUri.toString(), "", Constants.videoFromGalleryTag, currentAddress,
                                    groupDetails[0], groupDetails[1], 0, "");
                        }
                    }
                } else {
                    onMediaCancelled();
                }
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 300) {
            // The picked file is copied into a new timestamped .mp4 under the videos folder, and a
            // snackbar confirms success. A FileNotFoundException from opening the source is only
            // logged.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && (data == null || data.getData() != null)) {
                    Uri source = data.getData();
                    Uri target = getMediaUri(2);
                    try {
                        if (copyToFile(VoopeeApplication.getAppContext().getContentResolver().openInputStream(source), target) != null) {
                            SnackBarManager.show(contactList, StringUtils.getString(2131625514));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    onMediaCancelled();
                }
            } else {
                onMediaCancelled();
            }
        } else if (requestCode == 17) {
            // Restores the composer first, then adds the picked image as a sticker unless
            // MyStickerTable already holds 36 or more.
            onMediaCancelled();
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && (data == null || data.getData() != null)) {
                    if (MyStickerTable.getCount() >= 36) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        SnackBarManager.show(contactList, StringUtils.getString(2131625231));
                    } else {
                        progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                                StringUtils.getString(2131624031), true, false);
                        mediaUri = data.getData();
                        // Path resolution, decoding and the database insert run on a worker
                        // thread; every UI change goes back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Common.getInstance();
                                String timestamp = Common.getTimestamp();
                                // Document URIs take the path from the segment at the index Utils
                                // finds. A null path shows an error snackbar, and the final
                                // dismiss below still runs.
                                if (Utils.isDocumentUri(mediaUri)) {
                                    int index = Utils.getDocumentSegmentIndex(mediaUri.getPathSegments());
                                    stickerPath = Utils.getFilePath(HalfPriceAndroidClientActivity.getInstance(),
                                            Uri.parse(mediaUri.getPathSegments().get(index)));
                                    if (stickerPath == null) {
                                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SnackBarManager.show(contactList, StringUtils.getString(2131624951));
                                                ensureStickerCoolBar();
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    String[] projection = {"_data", "_display_name"};
                                    Cursor cursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                                            .query(mediaUri, projection, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex("_data");
                                        stickerPath = cursor.getString(columnIndex);
                                    } else {
                                        stickerPath = mediaUri.toString();
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                                new StringBuilder("Recipient PATH :: ").append(stickerPath);
                                if (stickerPath != null) {
                                    // Remote https paths are refused with a snackbar.
                                    if (stickerPath.contains("https://")) {
                                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SnackBarManager.show(contactList, StringUtils.getString(2131624951));
                                            }
                                        });
                                    } else {
                                        // The sticker cache is keyed by the file name after the
                                        // last '/' plus "_mySticker"; "/x/y/a.png" looks up
                                        // "a.png_mySticker".
                                        String key = stickerPath + "_mySticker";
                                        if (VoopeeApplication.stickerCache.get(key != null && key.contains("/")
                                                ? key.substring(key.lastIndexOf("/") + 1) : key) == null) {
                                            // An uncached image is prepared at size 300 and its
                                            // resulting file name recorded; a cached one maps to
                                            // its own path.
                                            Object[] decoded = BitmapUtils.prepareImageNoBitmap(stickerPath, 0, null, false, 300);
                                            if (decoded != null) {
                                                String fileName = (String) decoded[1];
                                                new StringBuilder().append(fileName).append("_mySticker");
                                                MessagesCache.getInstance().stickerPaths.put(stickerPath, fileName);
                                            }
                                        } else {
                                            MessagesCache.getInstance().stickerPaths.put(stickerPath, stickerPath);
                                        }
                                        // Only an existing file is inserted into MyStickerTable,
                                        // under its mapped name and this timestamp.
                                        if (!new File(stickerPath).exists()) {
                                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackBarManager.show(contactList, StringUtils.getString(2131624691));
                                                }
                                            });
                                        } else {
                                            MyStickerTable.insert(MessagesCache.getInstance().stickerPaths.get(stickerPath),
                                                    timestamp);
                                        }
                                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                                                        ensureStickerCoolBar();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                                // Dismisses the progress dialog at the end of every path through
                                // the worker.
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            } else {
                // A cancelled pick only makes sure the sticker cool bar exists.
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                                ensureStickerCoolBar();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public static String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Same lazy creation as in onCreateView, used by the blank-keyword filter path after
     * onDestroyView has released the adapter.
     */
    public final void initAdapters() {
        if (contactAdapter == null) {
            contactAdapter = new ContactSelectionRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), this);
            threadAdapter = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                    MessageRecipientSelectionActivity.messageThreads, this);
            stickyDecoration = new StickyHeaderDecoration(contactAdapter);
        }
    }

    public static int getSelectionMode() {
        return selectionMode;
    }

    public static void setThreadSelectionMode() {
        selectionMode = 2;
    }

    /**
     * Returns null, and sets contactIds to null, when there are no members. Otherwise each
     * number's contact is added once: [A, B], both belonging to contact "7", give ["7"]. Numbers
     * without contact info are skipped.
     */
    private ArrayList<String> resolveContactIds() {
        ArrayList<String> result = null;
        if (groupMembers == null) {
            contactIds = null;
        } else {
            contactIds = new ArrayList<>();
            for (String number : groupMembers) {
                ContactInfo info = ContactDetailsManager.getContactInfo(number);
                if (info != null && !contactIds.contains(info.getContactId())) {
                    contactIds.add(info.getContactId());
                }
            }
            result = contactIds;
        }
        return result;
    }

    /**
     * The checkbox is made visible each time because the dialog view is shared. addContact and the
     * send button reset its checked state before calling this.
     */
    private void showInviteDialog() {
        inviteCheckBox.setVisibility(View.VISIBLE);
        inviteDialog.show();
    }

    /**
     * Scrolls the list to a bubble's entry. In thread mode the number is looked up among the
     * cached thread addresses; otherwise "contactId\0number" is looked up in compoundContactIds,
     * or the bare id in contactIds when no number is given.
     */
    public final void scrollToContact(String contactId, String number) {
        ignoreScroll = false;
        lastScrollIndex = -1;
        new StringBuilder("scrollBasedOnContactIdNumber -- contactId::").append(contactId).append(" number::").append(number);
        new StringBuilder("getItemCount::").append(contactAdapter != null ? String.valueOf(contactAdapter.getItemCount()) : "null");
        if (selectionMode == 2) {
            MessagesCache.getInstance();
            int index = MessagesCache.getThreadAddresses().indexOf(number);
            if (index != -1) {
                layoutManager.scrollToPositionWithOffset(index, 0);
                Common.getInstance();
                Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            }
        } else if (contactAdapter != null) {
            ContactSelectionRecyclerAdapter adapter = contactAdapter;
            int index;
            if (adapter.messagesCache.compoundContactIds != null && adapter.messagesCache.contactIds != null) {
                // The number loses whitespace and prefix and is cleaned, to match the form stored
                // in the compound keys.
                if (number != null) {
                    index = adapter.messagesCache.compoundContactIds.indexOf(contactId + "\0"
                            + StringUtils.cleanNumber(StringUtils.removePrefix(number.replaceAll("\\s+", ""))));
                } else {
                    index = adapter.messagesCache.contactIds.indexOf(contactId);
                }
            } else {
                index = -1;
            }
            // Scrolls to row index + 1, offset 30 dp in type 6 and 70 dp otherwise. When index is
            // the second-to-last position, such as 48 of 50 items, the layout switches to stacking
            // from the end.
            if (index != -1) {
                new StringBuilder("scrollBasedOnContactIdNumber -- end of list::")
                        .append(String.valueOf(contactAdapter.getItemCount() - 2 == index));
                layoutManager.scrollToPositionWithOffset(index + 1, messageRecipientType == 6 ? Utils.dpToPx(30) : Utils.dpToPx(70));
                if (contactAdapter.getItemCount() - 2 == index) {
                    layoutManager.setStackFromEnd(true);
                }
                Common.getInstance();
                Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            }
        }
    }

    /**
     * The indicator shows when new stickers are enabled and the user is not freshly signed up, or
     * whenever the local sticker source holds any stickers; && binds before ||.
     */
    private void updateStickerIndicator() {
        StickersLocalDataSource source = StickersLocalDataSource.Companion.getInstance(getContext());
        HalfPriceAndroidClientActivity.getInstance();
        boolean freshSignUp = Prefs.getBoolean("newsFreshSignUP");
        HalfPriceAndroidClientActivity.getInstance();
        if (NceAppSettings.Messaging.showNewStickers() && !freshSignUp || source.getStickerCount() > 0) {
            newStickersIndicator.setVisibility(View.VISIBLE);
        } else {
            newStickersIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The cursor is queried on the calling thread and bound on the UI thread, where a closed
     * cursor is ignored. A new adapter is made only when none exists, which clearSelection causes
     * by nulling it.
     */
    public final void loadRecentEmoticons() {
        final Cursor cursor = RecentEmoticonsTable.getRecentEmoticons();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cursor.isClosed()) {
                    if (emoticonsAdapter == null) {
                        emoticonsAdapter = new EmoticonsOnCoolBarAdapter(activity, cursor, composeMessage, emoticonTouchListener);
                        emoticonList.removeAllViewsInLayout();
                        emoticonList.setAdapter(emoticonsAdapter);
                    } else {
                        emoticonsAdapter.changeCursor(cursor);
                    }
                }
            }
        });
    }

    /**
     * Empties the selected numbers, group selections and the media, contact, group and thread
     * caches; with release true they are also dropped to null. It then clears the bubble maps and
     * row, keeps selectedRecipients only while pendingLoad is set, and resets the toolbar title
     * the way onActivityCreated does.
     */
    private void clearSelection(boolean release) {
        if (MessagesCache.getSelectedNumbers() != null) {
            MessagesCache.getSelectedNumbers().clear();
            if (release) {
                MessagesCache.setSelectedNumbers(null);
            }
        }
        if (MessagesCache.getGroupSelections() != null) {
            MessagesCache.getGroupSelections().clear();
            if (release) {
                MessagesCache.resetGroupSelections();
            }
        }
        if (messagesCache.getMediaCache() != null) {
            messagesCache.getMediaCache().clear();
            if (release) {
                messagesCache.mediaCache = null;
            }
        }
        if (messagesCache.contactCache != null) {
            messagesCache.contactCache.evictAll();
            if (release) {
                messagesCache.contactCache = null;
            }
        }
        if (messagesCache.groupCache != null) {
            messagesCache.groupCache.clear();
            if (release) {
                messagesCache.groupCache = null;
            }
        }
        if (messagesCache.threadCache != null) {
            messagesCache.threadCache.evictAll();
            if (release) {
                messagesCache.threadCache = null;
            }
        }
        bubbleViews.clear();
        phoneNumberToId.clear();
        phoneIdToContactInfo.clear();
        emoticonsAdapter = null;
        if (!pendingLoad) {
            selectedRecipients.clear();
        }
        membersContainer.removeAllViews();
        if (isShareOrForwardMessage()) {
            if (messageRecipientType == 2) {
                toolbar.setTitle(StringUtils.getString(2131625122));
            } else {
                toolbar.setTitle(StringUtils.getString(2131624417));
            }
        } else {
            if (messageRecipientType == 6) {
                if (getRecipientCount() <= 0) {
                    toolbar.setTitle(StringUtils.getString(2131624019));
                    return;
                }
            } else if (messageRecipientType == 8) {
                toolbar.setTitle(StringUtils.getString(2131624331));
                return;
            }
            toolbar.setTitle(String.format(StringUtils.getString(2131624599), Integer.valueOf(getRecipientCount())));
        }
    }

    public final String getActionButtonText() {
        // First label: a non-empty share with no JSON path value, an audio JSON share, or type 5.
        // Second label: any other type except 6 and 8. Third label: types 6 and 8. A shared text
        // whose JSON path value is empty gets the first label.
        return sharedPath != null && !sharedPath.equals("") && SmsMmsUtils.getJsonValue(sharedPath, "path").equals("")
                || sharedPath != null && !sharedPath.equals("")
                && (sharedPath.contains("_VOX") || sharedPath.contains(".m4a"))
                && !SmsMmsUtils.getJsonValue(sharedPath, "path").equals("") || messageRecipientType == 5
                ? StringUtils.getString(2131623998).toUpperCase()
                : messageRecipientType != 6 && messageRecipientType != 8 ? StringUtils.getString(2131623991).toUpperCase()
                : StringUtils.getString(2131624308);
    }

    public final void onSendPressed() {
        // Routing order: no bubbles shows the need-a-recipient dialog; a selected thread with an
        // unloaded room fetches room info; a multi-address thread with a lettered group id, status
        // 0 and no media share, or any multi-address selection without a media share, creates a
        // room; everything else forwards.
        updateAddresses(false);
        ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        try {
            if (bubbleViews.size() == 0) {
                try {
                    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                        GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                .setType(21);
                        dialog.title = StringUtils.getString(2131624907).toUpperCase();
                        dialog.positiveText = "";
                        GenericMaterialDialog.TAG = StringUtils.getString(2131624862);
                        dialog.setMessage(StringUtils.getString(2131624861)).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedThread != null && selectedThread.roomLoaded == 0) {
                requestRoomInfo();
            } else if (selectedThread != null && selectedThread.address.contains(";")
                    && selectedThread.groupId.matches(".*[a-zA-Z]+.*") && selectedThread.roomStatus == 0 && !isMediaShare()) {
                createGroupRoom();
            } else if (currentAddress.contains(";") && !isMediaShare()) {
                createGroupRoom();
            } else {
                doForward(null, null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException anywhere in routing becomes an error snackbar.
            SnackBarManager.show(contactList, StringUtils.getString(2131624521));
        }
    }

    public final void showAudioDialog() {
        Common.getInstance();
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        // Refused during an active call or a pending call resume. The dialog is created once per
        // fragment and shown only when it is not already recording.
        if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
            // The same fixed address and keyword refused by the text-to-voice button are refused
            // here.
            if (!currentAddress.equals(StringUtils.getString(2131624675).replace("+", ""))
                    && !currentAddress.toLowerCase().contains("voopee")) {
                if (audioDialog == null) {
                    try {
                        audioDialog = MMSAudioDialog.newInstance();
                        audioDialog.setStyle(1, Common.getDialogTheme());
                        Bundle args = new Bundle();
                        args.putInt("flag", MMSAudioDialog.modeMessage);
                        audioDialog.setArguments(args);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                if (!audioDialog.isRecording()) {
                    audioDialog.show(getChildFragmentManager(), "mms");
                }
            } else {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SnackBarManager.show(contactList, StringUtils.getString(2131624521));
                    }
                });
            }
        } else {
            SnackBarManager.show(contactList, StringUtils.getString(2131624790) + StringUtils.getString(2131624620));
            boolean callActive = CallScreenActivity.isActive;
        }
    }

    public final void doSendMessage(Room room, String roomGroupId, boolean autoSend) {
        new StringBuilder("doSendMessage :: ").append(roomGroupId).append(", room: ").append(room);
        // Stores the room's group id, which can be null, as the current groupId before sending.
        groupId = roomGroupId;
        String message = composeMessage.getText().toString();
        if (HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.clearDraftMessage();
        }
        updateAddresses(false);
        // A room's members use '_' as separator, so "A_B" becomes "A;B" before
        // normalizeAddressList. Without a room, the selected currentAddress is used.
        String address = room != null ? SmsMmsUtils.normalizeAddressList(room.members.replace("_", ";")) : currentAddress;
        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(message, address, false,
                null, null, "", "", true, true, room, roomGroupId, autoSend, "");
        // State 2 is set right after the send call, and the composer is cleared on the UI thread.
        messagesManager.setState(2);
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                composeMessage.setText("");
                Common.getInstance();
                Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            }
        });
    }

    public final void sendSharedContact(Room room, String roomGroupId, boolean autoSend) {
        new StringBuilder("sending  share contact details :: ").append(shareContactDetails);
        // Messages state 2 is set before the shared record is parsed.
        HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 2;
        // Fields 2 and 0 are comma lists kept in order, so the n-th number pairs with the n-th
        // type.
        ArrayList<String> phoneNumbers = new ArrayList<>(Arrays.asList(shareContactDetails.split("\0")[2].split(",")));
        ArrayList<String> phoneTypes = new ArrayList<>(Arrays.asList(shareContactDetails.split("\0")[0].split(",")));
        String displayName = shareContactDetails.split("\0")[1];
        String contactId = shareContactDetails.split("\0")[3];
        // The cached details are keyed by the contact id without prefix; a missing entry sends ""
        // as details.
        String contactDetails = ContactManager.getInstance().contactDetailsCache.get(StringUtils.removePrefix(contactId));
        new StringBuilder("Contact Id :: ").append(contactId).append("\n").append(contactDetails);
        HalfPriceAndroidClientActivity.getInstance().peopleManager.mode = 1;
        Name name = new Name(".", "", "", "", "", displayName);
        String targetGroupId;
        // A selected thread supplies the address and group id and is loaded first when it has a
        // group. Otherwise the given room group id is used with currentAddress.
        if (selectedThread != null) {
            currentAddress = selectedThread.address;
            targetGroupId = selectedThread.groupId;
            if (selectedThread != null && !TextUtils.isEmpty(selectedThread.groupId)) {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(selectedThread, true);
            }
        } else {
            targetGroupId = roomGroupId;
        }
        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView
                .sendSmsMessage(SmsMmsUtils.createContactJson(name, contactDetails == null ? "" : contactDetails, phoneNumbers,
                phoneTypes), currentAddress, false, null, null, "", "", true, true, room, targetGroupId, autoSend, "");
    }

    public final void doForward(final Room room, String roomGroupId) {
        // A read-only thread gets an explanatory dialog and nothing is sent.
        if (selectedThread != null && selectedThread.readOnly == 1) {
            GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setType(100);
            dialog.title = StringUtils.getString(2131624907).toUpperCase();
            dialog.positiveText = "";
            GenericMaterialDialog.TAG = "";
            dialog.setMessage(StringUtils.getString(2131624125)).show();
        } else {
            // A room result with status 404 marks the thread's room as gone. Any other status
            // rewrites stored rows from previousGroupId to the new group on a worker thread and
            // points the selected thread at the new room.
            if (!TextUtils.isEmpty(roomGroupId) && room != null) {
                if (room.statusCode.equals("404")) {
                    if (selectedThread != null) {
                        selectedThread.roomStatus = 1;
                    }
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new StringBuilder("prevGroupId :: ").append(previousGroupId);
                            String selection = "group_id=?";
                            // String.valueOf turns a null previousGroupId into the text "null".
                            String[] selectionArgs = {String.valueOf(previousGroupId)};
                            ContentValues values = new ContentValues();
                            values.put("group_id", room.groupId);
                            values.put("group_name", room.groupName);
                            NCEDatabase.getDatabase().update("threads_table", values, selection, selectionArgs);
                            NCEDatabase.getDatabase().update("sms", values, selection, selectionArgs);
                        }
                    }).start();
                    if (selectedThread != null) {
                        selectedThread.roomStatus = 0;
                        selectedThread.groupId = roomGroupId;
                        selectedThread.address = SmsMmsUtils.normalizeAddressList(room.members.replace("_", ";"));
                    }
                }
            }
            // Clears the details view's current thread before any branch below runs.
            messagesManager.smsDetailsView.messageThread = null;
            new StringBuilder("path ::").append(sharedPath);
            // Branches by sharedPath: non-audio media JSON, then plain text or a sticker, then
            // audio, then type 5, and finally the case with no shared content.
            if (sharedPath != null && !sharedPath.equals("") && !sharedPath.contains("_VOX") && !sharedPath.contains(".m4a")
                    && !SmsMmsUtils.getJsonValue(sharedPath, "path").equals("")) {
                // forwarding a photo or video
                SMSDetailsView.goToGroupDetails = true;
                new StringBuilder("IMAGE :: ").append(selectedThread);
                // Messages state 8 and a fresh currentAddress are set before the preview opens.
                messagesManager.state = 8;
                updateAddresses(false);
                String type;
                String path;
                // A "VID_THUMBNAIL" path marks a video, whose "url" value is previewed; anything
                // else is a photo previewed from its "path" value.
                if (SmsMmsUtils.getJsonValue(sharedPath, "path").contains("VID_THUMBNAIL")) {
                    type = Constants.videoFromGalleryTag;
                    path = SmsMmsUtils.getJsonValue(sharedPath, "url");
                } else {
                    type = Constants.photoFromGalleryTag;
                    path = SmsMmsUtils.getJsonValue(sharedPath, "path");
                }
                // A selected thread supplies address, group and name. Without one, an empty room
                // group id together with an empty currentAddress ends with a snackbar; otherwise
                // the preview uses currentAddress and the room. count is the bubble count.
                if (selectedThread != null) {
                    showMediaPreview(path, null, type, selectedThread.address, selectedThread.groupId,
                            selectedThread.groupName, this.bubbleViews.size(), sharedPath);
                } else if (TextUtils.isEmpty(roomGroupId) && TextUtils.isEmpty(currentAddress)) {
                    SnackBarManager.show(contactList, StringUtils.getString(2131624119));
                } else {
                    showMediaPreview(path, null, type, currentAddress, roomGroupId, room != null ? room.groupName : "",
                            this.bubbleViews.size(), sharedPath);
                }
            } else if (sharedPath != null && !sharedPath.equals("")
                    && (!sharedPath.contains("_IMG") || sharedPath.contains(Constants.stickersDir))
                    && SmsMmsUtils.getJsonValue(sharedPath, "path").equals("")) {
                // forwarding text or a sticker
                SMSDetailsView.hasCreatedDraft = false;
                SMSDetailsView.goToGroupDetails = true;
                updateAddresses(false);
                // Group id: the thread's, else the room's, else empty. The thread, or a new
                // MessageThread for the room, is loaded before sending.
                final String targetGroupId;
                if (selectedThread != null) {
                    targetGroupId = selectedThread.groupId;
                } else if (room != null) {
                    targetGroupId = room.groupId;
                } else {
                    targetGroupId = "";
                }
                final boolean isThread;
                if (selectedThread != null) {
                    isThread = true;
                } else {
                    isThread = false;
                }
                if (selectedThread != null && selectedThread.readOnly == 1) {
                    GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setType(100);
                    dialog.title = StringUtils.getString(2131624907).toUpperCase();
                    dialog.positiveText = "";
                    GenericMaterialDialog.TAG = "";
                    dialog.setMessage(StringUtils.getString(2131624125)).show();
                } else {
                    final String address;
                    if (isThread) {
                        address = selectedThread.address;
                        if (!TextUtils.isEmpty(selectedThread.groupId)) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(selectedThread, true);
                        }
                    } else {
                        address = currentAddress;
                        if (!TextUtils.isEmpty(targetGroupId)) {
                            MessageThread thread = new MessageThread(address, targetGroupId, true);
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(thread, true);
                        }
                    }
                    new StringBuilder("doForwardSms() path :: ").append(sharedPath);
                    isSticker = false;
                    if (sharedPath != null && StickerParser.isSticker(sharedPath)) {
                        isSticker = true;
                    }
                    SMSDetailsView.hasCreatedDraft = false;
                    // The text is sent on a worker thread. Type 4 also clears the host's pending
                    // forward, and this fragment then removes itself, allowing state loss.
                    if (sharedPath != null && !sharedPath.equals("")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(
                                        sharedPath, address, false, null, null, "", "", true, true, room, targetGroupId,
                                        isThread, "");
                            }
                        }, "DoForwardSms").start();
                    }
                    try {
                        if (this.messageRecipientType == 4) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.clearForward();
                        }
                        HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager().beginTransaction().remove(this)
                                .commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else if (sharedPath != null && !sharedPath.equals("") && (sharedPath.contains("_VOX") || sharedPath.contains(".m4a"))
                    && !SmsMmsUtils.getJsonValue(sharedPath, "path").equals("")) {
                // forwarding an audio message
                SMSDetailsView.goToGroupDetails = true;
                // Audio goes to the thread's address, to the joined currentAddress for several
                // recipients (marking a group thread active), or to the single recipient's
                // original number.
                if (selectedThread != null) {
                    audioAddress = selectedThread.address;
                } else if (phoneIdToContactInfo.size() > 1) {
                    updateAddresses(false);
                    if (currentAddress.contains(";")) {
                        new StringBuilder("setActiveGroupMessageThread :: ").append(currentAddress);
                        Common.getInstance().setGroupThreadActive(true);
                    }
                    audioAddress = currentAddress;
                } else {
                    audioAddress = (String) phoneIdToContactInfo.entrySet().iterator().next().getValue()[1];
                }
                if (sharedPath != null && !sharedPath.equals("")) {
                    HalfPriceAndroidClientActivity.getInstance();
                    // Without auto-download, the confirmation dialog first shows the file name and
                    // size; with it, the audio is forwarded at once with the room.
                    if (!NceAppSettings.Messaging.isAutoDownloadAudio()) {
                        audioFilePath = SmsMmsUtils.getJsonPath(sharedPath);
                        audioFileName = SmsMmsUtils.getMediaFileName(sharedPath);
                        File file = new File(audioFilePath);
                        try {
                            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                                updateAttachButtons();
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileInfoNameLabel.setText(StringUtils.getString(2131624812));
                        fileInfoHeader.setText(StringUtils.getString(2131625399));
                        fileInfoSubHeader.setText(StringUtils.getString(2131624547));
                        fileInfoNameValue.setText(audioFileName);
                        fileInfoSizeValue.setText(SmsMmsUtils.formatFileLength(file));
                    } else {
                        forwardAudio(room);
                    }
                }
            } else if (this.messageRecipientType == 5) {
                // A shared contact sent to several numbers without a thread needs a room first.
                if (selectedThread == null && currentAddress.contains(";")) {
                    createGroupRoom();
                } else {
                    sendSharedContact(null, null, false);
                }
            } else {
                // No shared content: the conversation is opened, as group details for several
                // recipients or as the single recipient's thread.
                SMSDetailsView.isSpeedChatPending = false;
                SMSDetailsView.goToGroupDetails = true;
                if (phoneIdToContactInfo.size() > 1) {
                    updateAddresses(false);
                    if (currentAddress.contains(";")) {
                        new StringBuilder("setActiveGroupMessageThread :: ").append(currentAddress);
                        // Elements 0, 1 and 3 of the parsed room group id feed updateDetails.
                        String[] groupDetails = SmsMmsUtils.parseGroupId(roomGroupId);
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.hideSmsLayout();
                        messagesManager.updateDetails(groupDetails[0], groupDetails[1], currentAddress, true, groupDetails[3]);
                        Common.getInstance().setGroupThreadActive(true);
                        audioAddress = currentAddress;
                    }
                } else {
                    HalfPriceAndroidClientActivity.getInstance().messagesManager
                            .openThread((String) phoneIdToContactInfo.entrySet().iterator().next().getValue()[1], true);
                    audioAddress = (String) phoneIdToContactInfo.entrySet().iterator().next().getValue()[1];
                }
            }
        }
    }

    void forwardAudio(final Room room) {
        // Same read-only refusal as doForward. A thread with a group is loaded before the send.
        if (selectedThread != null && selectedThread.readOnly == 1) {
            GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setType(100);
            dialog.title = StringUtils.getString(2131624907).toUpperCase();
            dialog.positiveText = "";
            GenericMaterialDialog.TAG = "";
            dialog.setMessage(StringUtils.getString(2131624125)).show();
        } else {
            if (selectedThread != null && !TextUtils.isEmpty(selectedThread.groupId)) {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(selectedThread, true);
            }
            new StringBuilder("doForwardMmsAudio() path :: ").append(sharedPath);
            new StringBuilder("doForwardMmsAudio() address :: ").append(audioAddress);
            // Path and name come from sharedPath. The send runs on a worker thread with messages
            // state 2, and ';' is stripped from the path.
            audioFilePath = SmsMmsUtils.getJsonPath(sharedPath);
            audioFileName = SmsMmsUtils.getMediaFileName(sharedPath);
            if (sharedPath != null && !sharedPath.equals("")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        messagesManager.state = 2;
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView
                                .sendMessageWithRoom(audioFileName, audioAddress, false, audioFilePath.replace(";", ""), "0",
                                "", "", room, selectedThread != null ? selectedThread.groupId : null, shortUrl);
                    }
                }, "SendMMSAudioMessageThread").start();
            }
        }
    }

    public final void filterRecipients(String keyword, String source) {
        // Routes by mode and keyword: mode 2 shows or filters threads, a non-blank keyword filters
        // contacts, and a blank keyword reloads all contacts on the UI thread.
        new StringBuilder("from :: ").append(source).append(":").append(keyword);
        new StringBuilder("keyword:: ").append(keyword).append("-").append(selectionMode);
        if (selectionMode == 2) {
            // An empty keyword resets the thread list: cached addresses are cleared, the adapter
            // gets messageThreads, and threads reload without refresh.
            if (TextUtils.isEmpty(keyword)) {
                if (threadAdapter == null) {
                    threadAdapter = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                            messageThreads, this);
                }
                MessagesCache.getInstance();
                MessagesCache.getThreadAddresses().clear();
                threadAdapter.threads = messageThreads;
                loadThreads(false);
                contactList.setAdapter(threadAdapter);
                // When a cursor is held and the thread adapter is not yet attached, addresses are
                // rebuilt from that cursor; without a cursor or thread list, another reload is
                // requested.
                if (threadCursor != null && threadAdapter != null && (threadAdapter == null || threadAdapter.threads != null)) {
                    if (contactList != null && (contactList.getAdapter() == null || !contactList.getAdapter().equals(threadAdapter))) {
                        contactList.setAdapter(threadAdapter);
                        buildThreadAddresses(threadCursor);
                    }
                } else {
                    MessagesCache.getInstance();
                    MessagesCache.getThreadAddresses().clear();
                    loadThreads(false);
                }
                clearSearchButton.setVisibility(View.GONE);
                updateNoResult();
            } else {
                if (contactList != null && (contactList.getAdapter() == null || !contactList.getAdapter().equals(threadAdapter))) {
                    contactList.setAdapter(threadAdapter);
                }
                // A keyword filters the thread adapter, attaching it first if needed.
                threadAdapter.getFilter().filter(keyword);
                clearSearchButton.setVisibility(View.VISIBLE);
            }
        } else if (keyword != null && (keyword == null || !keyword.trim().equals(""))) {
            // Reached only for a non-null keyword that is not blank after trimming; "  " takes the
            // reload path below. The contact adapter filters, is attached and redraws.
            contactAdapter.getFilter().filter(keyword);
            contactList.setAdapter(contactAdapter);
            contactAdapter.notifyDataSetChanged();
        } else {
            // Reload path: spinner, adapters, reload, adapter attached with sticky headers, empty
            // states updated, then a second reload posted through reloadContacts.
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                    initAdapters();
                    contactAdapter.reloadContacts();
                    hideProgress();
                    contactList.setHasFixedSize(true);
                    contactList.setAdapter(contactAdapter);
                    if (!decorationAdded) {
                        contactList.addItemDecoration(stickyDecoration);
                        decorationAdded = true;
                    }
                    new StringBuilder("getVisibility::").append(contactList.getVisibility());
                    hideNoResults();
                    updateNoResult();
                    reloadContacts();
                }
            });
        }
        // searchNumber takes currentSearchText, not keyword. The participant path that passes ""
        // therefore uses whatever currentSearchText holds, and onCreateView empties it just before
        // that call.
        searchNumber = currentSearchText;
        if (TextUtils.isEmpty(searchField.getText())) {
            sendButton.setEnabled(false);
        } else if (StringUtils.isPhoneNumber(searchNumber.trim())) {
            sendButton.setEnabled(true);
        }
    }

    public final void updateEmptyState() {
        // Only for contact modes with no search text. An empty adapter replaces the list with
        // noContactsLayout in mode 0 or noVoopeeContactsLayout otherwise; a filled one hides that
        // layout again.
        if (selectionMode != 2 && !isSearching()) {
            if (contactAdapter != null && contactAdapter.getItemCount() == 0) {
                if (selectionMode == 0) {
                    if (contactList != null) {
                        contactList.setVisibility(View.GONE);
                    }
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                    if (noContactsLayout != null) {
                        noContactsLayout.setVisibility(View.VISIBLE);
                    }
                    if (noVoopeeContactsLayout != null) {
                        noVoopeeContactsLayout.setVisibility(View.GONE);
                    }
                    if (noResultsLayout != null) {
                        noResultsLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (contactList != null) {
                        contactList.setVisibility(View.GONE);
                    }
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                    if (noContactsLayout != null) {
                        noContactsLayout.setVisibility(View.GONE);
                    }
                    if (noVoopeeContactsLayout != null) {
                        noVoopeeContactsLayout.setVisibility(View.VISIBLE);
                    }
                    if (noResultsLayout != null) {
                        noResultsLayout.setVisibility(View.GONE);
                    }
                }
            } else if (selectionMode == 0) {
                hideNoContacts();
            } else {
                hideNoVoopeeContacts();
            }
        }
    }

    public final void reloadContacts() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread and skipped when the adapter has been released.
                if (contactAdapter != null) {
                    contactAdapter.reloadContacts();
                }
            }
        });
    }

    View createContactBubble(long contactId, String name, String number) {
        // Tag layout shared with addTypedRecipient: {prefixless key, original number, contact id,
        // name}. addBubble reads element 0 and the click and remove handlers read the rest, so the
        // tag must be set before addBubble runs.
        View view = inflateBubble(name);
        String key = StringUtils.removePrefix(String.valueOf(number));
        // The id is cleaned and parsed to a Long for both the map value and the tag.
        phoneNumberToId.put(key, Long.valueOf(StringUtils.cleanNumber(String.valueOf(contactId))));
        view.setTag(new Object[]{key, number, Long.valueOf(StringUtils.cleanNumber(String.valueOf(contactId))), name});
        // Numbers shorter than three characters get a fixed background instead of an avatar.
        if (number.length() < 3) {
            view.setBackgroundResource(2131231647);
        } else {
            ContactManager.getInstance().loadAvatar(view, StringUtils.removePrefix(number));
        }
        new StringBuilder("createContactBubble :: able to create bubble for ")
                .append(StringUtils.cleanNumber(String.valueOf(contactId)))
                .append("; ").append(name).append("; ").append(number);
        return view;
    }

    private View inflateBubble(String name) {
        // Inflated from the application context. Both listeners below read from the tag that the
        // caller sets afterwards.
        final View bubble = LayoutInflater.from(activity.getApplicationContext()).inflate(2131427397, null);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StringBuilder("((Object[]) parent.getTag()).length > 3").append(((Object[]) bubble.getTag()).length);
                // Only tags with more than three elements scroll; both bubble builders set four.
                if (((Object[]) bubble.getTag()).length > 3) {
                    new StringBuilder("((Object[]) parent.getTag()).length > 3")
                            .append(String.valueOf(((Object[]) bubble.getTag()).length > 3));
                    String contactId = String.valueOf(((Object[]) bubble.getTag())[2]);
                    String number = String.valueOf(((Object[]) bubble.getTag())[1]);
                    // In thread mode the number is cleaned and stripped to match the form
                    // addThreadAddress stores.
                    String target = selectionMode == 2 ? StringUtils.removePrefix(StringUtils.cleanNumber(number)) : number;
                    scrollToContact(contactId, target);
                }
            }
        });
        TextView nameView = (TextView) bubble.findViewById(2131298373);
        ((TextView) bubble.findViewById(2131298373)).getTextSize();
        nameView.setText(ContactManager.formatDisplayName(name));
        bubble.findViewById(2131297123).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove button: knownContactId is read before the maps change. The entry is then
                // removed under the cleaned number when the number equals the tag's id text, and
                // under the key otherwise.
                String key = String.valueOf(((Object[]) bubble.getTag())[0]);
                String number = String.valueOf(((Object[]) bubble.getTag())[1]);
                String contactId = String.valueOf(((Object[]) bubble.getTag())[2]);
                String knownContactId = ContactDetailsManager.hasContact(key) ? ContactDetailsManager.getContactId2(key) : null;
                new StringBuilder("removing numberRemovedPrefix::").append(key).append(" number::").append(number)
                        .append(" displayName::").append(contactId);
                phoneNumberToId.remove(number.equals(contactId) ? StringUtils.cleanNumber(number) : key);
                bubbleViews.remove(number.equals(contactId) ? StringUtils.cleanNumber(number) : key);
                phoneIdToContactInfo.remove(number.equals(contactId) ? StringUtils.cleanNumber(number) : key);
                // Participant types record the removal through toggleParticipant.
                if (messageRecipientType == 6 || messageRecipientType == 8) {
                    toggleParticipant(StringUtils.cleanNumber(number), false, knownContactId);
                }
                // toggleSelection returns the row view to take out of the bubble container.
                View selectedView = ContactSelectionRecyclerAdapter.toggleSelection(StringUtils.removePrefix(number),
                        String.valueOf(((Object[]) bubble.getTag())[2]), null);
                // The adapter for the current mode redraws, and contactAdapter redraws once more
                // at the end whatever the mode.
                if (selectionMode == 2) {
                    threadAdapter.notifyDataSetChanged();
                } else {
                    contactAdapter.notifyDataSetChanged();
                }
                new StringBuilder("phoneIdToNameNumberContactIdMappings::").append(phoneIdToContactInfo);
                membersContainer.removeView(selectedView);
                if (isShareOrForwardMessage()) {
                    if (membersContainer.getChildCount() > 0) {
                        toolbar.setTitle(StringUtils.getString(2131625122)
                                .concat(VoopeeApplication.getAppContext().getString(2131624598,
                                Integer.valueOf(membersContainer.getChildCount()))));
                    } else {
                        toolbar.setTitle(StringUtils.getString(2131625122));
                    }
                } else if (messageRecipientType == 6) {
                    if (membersContainer.getChildCount() <= 0) {
                        toolbar.setTitle(StringUtils.getString(2131624019));
                    } else {
                        toolbar.setTitle(String.format(StringUtils.getString(2131624599),
                                Integer.valueOf(membersContainer.getChildCount())));
                    }
                } else if (messageRecipientType == 8) {
                    toolbar.setTitle(StringUtils.getString(2131624331));
                } else {
                    toolbar.setTitle(String.format(StringUtils.getString(2131624599),
                            Integer.valueOf(membersContainer.getChildCount())));
                }
                if (bubbleScrollView.getChildCount() == 0) {
                    phoneNumberToId.clear();
                    phoneIdToContactInfo.clear();
                }
                updateAttachButtons();
                updateHeader();
                if (bubbleViews.size() == 0) {
                    selectedRecipients.clear();
                }
                contactAdapter.notifyDataSetChanged();
            }
        });
        return bubble;
    }

    View addBubble(final View bubble, int index) {
        // Registers the bubble under tag[0] in bubbleViews and phoneIdToContactInfo, hides it, and
        // reveals it 100 ms later on the UI thread with a scroll to the end. Returns the wrapper,
        // or null for a null bubble or any failure.
        if (bubble != null) {
            try {
                bubbleViews.put((String) ((Object[]) bubble.getTag())[0], bubble);
                // Stored value: the bubble's shown name and tag element 1, the original number.
                phoneIdToContactInfo.put((String) ((Object[]) bubble.getTag())[0],
                        new Object[]{((TextView) bubble.findViewById(2131298373)).getText().toString(),
                        ((Object[]) bubble.getTag())[1]});
                bubble.setVisibility(View.GONE);
                // reveal the bubble shortly after it is added, then scroll to it
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bubble.setVisibility(View.VISIBLE);
                                scrollBubblesToEnd();
                            }
                        });
                    }
                }, 100L);
                // Each bubble sits in its own horizontal wrapper with 5 dp right padding, inserted
                // at index. The wrapper, not the bubble, is what callers pass to toggleSelection.
                LinearLayout layout = new LinearLayout(activity);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(0, 0, Utils.dpToPx(5), 0);
                layout.addView(bubble);
                membersContainer.addView(layout, index);
                membersContainer.invalidate();
                // Titles use the container's child count, which counts wrappers.
                if (isShareOrForwardMessage()) {
                    if (membersContainer.getChildCount() > 0) {
                        toolbar.setTitle(StringUtils.getString(2131625122)
                                .concat(VoopeeApplication.getAppContext().getString(2131624598,
                                Integer.valueOf(membersContainer.getChildCount()))));
                        return layout;
                    }
                    toolbar.setTitle(StringUtils.getString(2131625122));
                    return layout;
                }
                if (messageRecipientType == 6) {
                    if (membersContainer.getChildCount() <= 0) {
                        toolbar.setTitle(StringUtils.getString(2131624019));
                        return layout;
                    }
                } else if (messageRecipientType == 8) {
                    toolbar.setTitle(StringUtils.getString(2131624331));
                    return layout;
                }
                toolbar.setTitle(String.format(StringUtils.getString(2131624599), Integer.valueOf(membersContainer.getChildCount())));
                return layout;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void updateHeader() {
        new StringBuilder("mMessageRecipientType :: ").append(messageRecipientType);
        // Type 8 keeps its fixed title. Mode 2 shows one of two thread titles by type; otherwise
        // the UI thread appends the count to headerText when it is set, and refreshes the menu.
        if (messageRecipientType != 8) {
            if (selectionMode == 2) {
                if (messageRecipientType != 2 && messageRecipientType != 5) {
                    toolbar.setTitle(StringUtils.getString(2131624417));
                } else {
                    toolbar.setTitle(StringUtils.getString(2131625122));
                }
            } else {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (headerText != null) {
                            int count = getRecipientCount();
                            toolbar.setTitle(headerText.concat(VoopeeApplication.getAppContext()
                                    .getString(2131624598, Integer.valueOf(count))));
                            new StringBuilder("mHeaderText").append(headerText.concat(VoopeeApplication.getAppContext()
                                    .getString(2131624598, Integer.valueOf(count))));
                        }
                        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                    }
                });
            }
        }
        new StringBuilder("mHeaderText :: ").append(headerText);
        // The selected-recipients header shows while any bubble exists, except in type 8.
        if (bubbleViews.size() > 0 && messageRecipientType != 8) {
            selectedHeaderLayout.setVisibility(View.VISIBLE);
        } else {
            selectedHeaderLayout.setVisibility(View.GONE);
        }
    }

    public final void addContact(long contactId, String name, String number) {
        // At 24 recipients outside type 8 the limit dialog opens and nothing is added.
        if (getRecipientCount() >= 24 && this.messageRecipientType != 8) {
            if (limitDialog != null && !limitDialog.isShowing()) {
                limitDialog.show();
            }
        } else {
            // Participant types record the number before the own-number and invite checks, so a
            // number stopped by either is still toggled.
            if (this.messageRecipientType == 6 || this.messageRecipientType == 8) {
                toggleParticipant(StringUtils.cleanNumber(number), true, String.valueOf(contactId));
            }
            // Read from a private preferences file. While it is false, the user's own number
            // cannot be added.
            boolean debugEnabled = HalfPriceAndroidClientActivity.getInstance().getApplicationContext()
                    .getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE)
                    .getBoolean("isDebugEnabled", false);
            // the user's own number may only be added when debugging
            if (!number.contains(Common.getInstance().getMyNumber()) || debugEnabled) {
                new StringBuilder("isVoopee number :: ").append(SmsMmsUtils.allVoopeeNumbers(number)).append(" :: ")
                        .append(SmsMmsUtils.allVoopeeNumbers(currentAddress));
                // Same invite rule as the send button: with one selected number whose address
                // fails allVoopeeNumbers, even a passing new number asks. Outside types 6 and 8
                // with invites enabled, the dialog stores the contact and returns; otherwise the
                // bubble is added directly.
                if (phoneNumberToId.size() > 0 && (phoneNumberToId.size() == 1 && !SmsMmsUtils.allVoopeeNumbers(currentAddress)
                        || !SmsMmsUtils.allVoopeeNumbers(number))) {
                    HalfPriceAndroidClientActivity.getInstance();
                    if (NceAppSettings.Messaging.isInviteEnabled() && this.messageRecipientType != 6
                            && this.messageRecipientType != 8) {
                        inviteCheckBox.setChecked(false);
                        inviteCheckBox.setButtonDrawable(uncheckedDrawable);
                        showInviteDialog();
                        pendingContactId = contactId;
                        this.pendingName = name;
                        this.pendingNumber = number;
                        return;
                    }
                }
                // The bubble is appended, then the adapter marks the prefixless number selected
                // against that wrapper.
                View view = addBubble(createContactBubble(contactId, name, number), membersContainer.getChildCount());
                new StringBuilder("ChildCount:: ").append(membersContainer.getChildCount());
                ContactSelectionRecyclerAdapter.toggleSelection(StringUtils.removePrefix(number), String.valueOf(contactId), view);
                updateAttachButtons();
                updateHeader();
            }
        }
    }

    /** True while the compose field holds text. */
    public final boolean hasComposeText() {
        return composeMessage != null && composeMessage.getText().length() > 0;
    }

    public final boolean containsNumber(String number) {
        boolean found;
        // Exact key match, so callers must pass the prefixless or cleaned form used as keys.
        for (Map.Entry<String, Long> entry : phoneNumberToId.entrySet()) {
            new StringBuilder().append((Object) entry.getKey()).append(" = ").append(number);
            if (String.valueOf(entry.getKey()).equals(number)) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    public final void showMediaPreview(String path, String thumbnailPath, String type, String addresses, String roomGroupId,
            CharSequence groupName, int count, String message) {
        // A new preview fragment replaces the container's content and carries every send detail in
        // its arguments. Messages state and the current screen become 11.
        mmsPreviewFragment = new MMSPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("type", type);
        bundle.putString("thumbnailPath", thumbnailPath);
        bundle.putString("groupId", roomGroupId);
        bundle.putString("shortUrl", shortUrl);
        bundle.putCharSequence("groupName", groupName);
        bundle.putString("addresses", addresses);
        bundle.putInt("count", count);
        bundle.putString("message", message);
        bundle.putInt("maxHeight", maxComposeHeight);
        bundle.putInt("maxLines", maxLineCount);
        bundle.putBoolean("isFromThread", false);
        bundle.putBoolean("isOneMusic", isOneMusic);
        mmsPreviewFragment.setArguments(bundle);
        HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 11;
        Common.getInstance().setCurrentScreen(11);
        if (!HalfPriceAndroidClientActivity.getInstance().isFinishing() && !mmsPreviewFragment.isAdded()) {
            HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
            FragmentTransaction transaction = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(2131297436, mmsPreviewFragment);
            // A commit after the state was saved throws; the exception is only logged, and the
            // preview is not shown.
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // The host's main views and the keyboard are hidden even when the transaction was skipped.
        HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        SmsMmsUtils.hideSoftKeyboard();
    }

    public final MMSPreviewFragment getPreviewFragment() {
        return mmsPreviewFragment;
    }

    private static File copyToFile(InputStream input, Uri uri) {
        File file;
        // Copies in 1 KB chunks until read returns 0 or less. Returns the file, or null after an
        // IOException; the finally block closes both streams either way.
        OutputStream output = null;
        try {
            file = new File(uri.getPath());
            // The target is made writable for every user, not only the owner.
            file.setWritable(true, false);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            return file;
        } catch (IOException e) {
            System.out.println("error in creating a file");
            e.printStackTrace();
            file = null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    private static File createMediaFile(int mediaType) {
        Common.getInstance();
        String timestamp = Common.getTimestamp();
        File file;
        if (mediaType == 1) {
            // The image name "Voopee_IMG_<timestamp>.jpeg" also goes into
            // BitmapUtils.saveFileName, and the full path into the static mediaImagePath. Type 2
            // makes an .mp4 under videosDir, and any other type returns null.
            BitmapUtils.saveFileName = "Voopee_IMG_" + timestamp + ".jpeg";
            mediaImagePath = Constants.imagesDir + BitmapUtils.getSavedFileName();
            new StringBuilder("MEDIA_TYPE_IMAGE :: ").append(mediaImagePath);
            file = new File(mediaImagePath);
        } else {
            file = mediaType == 2 ? new File(Constants.videosDir + "Voopee_VID_" + timestamp + ".mp4") : null;
        }
        return file;
    }

    public final void captureImage() {
        // The preview container is made clickable while the camera runs; restoreAttachmentUi and
        // onMediaCancelled reset it.
        getView().findViewById(2131297436).setClickable(true);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera writes into this URI, and mediaImagePath names the same file when request 100
        // returns.
        mediaUri = getMediaUri(1);
        intent.putExtra("output", mediaUri);
        startActivityForResult(intent, 100);
        BitmapUtils.isLoading = true;
    }

    public final void recordVideo() {
        // Refused during a call or a pending call resume. Otherwise the recorder opens with
        // request code 500, and "requestingClass" tells it which class asked.
        if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
            Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), NCEVideoRecorder.class);
            intent.putExtra("requestingClass", logTag);
            startActivityForResult(intent, 500);
        } else {
            SnackBarManager.show(contactList, StringUtils.getString(2131624787) + " " + StringUtils.getString(2131624620));
            boolean callActive = CallScreenActivity.isActive;
        }
    }

    public final void pickMedia() {
        try {
            // The chooser loads every bucket. If the fragment cannot start it, the host's
            // startActivityForResult is used, whose result goes to the host rather than to
            // onActivityResult here.
            if (getView() != null && getView().findViewById(2131297436) != null) {
                getView().findViewById(2131297436).setClickable(true);
            }
            Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), HomeScreenMediaChooser.class);
            intent.putExtra("isBucket", true);
            intent.putExtra("loadAll", true);
            try {
                startActivityForResult(intent, 600);
            } catch (IllegalStateException e) {
                HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 600);
            }
            // isLoading is set after the start; onActivityResult clears it.
            BitmapUtils.isLoading = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static Uri getMediaUri(int mediaType) {
        // On API 24 and later the file is exposed through FileProvider with authority package name
        // + ".localstorage.documents"; earlier versions use a file URI. Each call creates a new
        // timestamped file name.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(HalfPriceAndroidClientActivity.getInstance(),
                HalfPriceAndroidClientActivity.getInstance().getApplicationContext().getPackageName() + ".localstorage.documents",
                createMediaFile(mediaType)) : Uri.fromFile(createMediaFile(mediaType));
    }

    /** Brings back the composer that onActivityResult hid, keeping the open preview. */
    public final void restoreAttachmentUi() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike onMediaCancelled, this keeps mmsPreviewFragment. Messages state returns
                // to 8.
                HalfPriceAndroidClientActivity.refreshState();
                if (getView() != null) {
                    getView().findViewById(2131297436).setClickable(false);
                }
                if (composeMessage != null) {
                    composeMessage.setVisibility(View.VISIBLE);
                    composeMessage.setEnabled(true);
                    composeMessage.setFocusable(true);
                }
                updateHeader();
                messagesManager.state = 8;
            }
        });
    }

    public final void onMediaCancelled() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the preview reference, then restores the composer and header and returns
                // messages state to 8.
                mmsPreviewFragment = null;
                HalfPriceAndroidClientActivity.getInstance();
                HalfPriceAndroidClientActivity.refreshState();
                if (getView() != null) {
                    getView().findViewById(2131297436).setClickable(false);
                }
                if (composeMessage != null) {
                    composeMessage.setVisibility(View.VISIBLE);
                    composeMessage.setEnabled(true);
                    composeMessage.setFocusable(true);
                }
                updateHeader();
                messagesManager.state = 8;
            }
        });
    }

    // Rebuilds the ';'-separated recipient address; returns false when nobody is selected.
    public final boolean updateAddresses(boolean warnIfEmpty) {
        boolean result;
        // With warnIfEmpty and no bubbles, shows the need-a-recipient dialog and leaves
        // currentAddress unchanged.
        if (warnIfEmpty && bubbleViews.size() == 0) {
            try {
                if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                    GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setType(21);
                    dialog.title = StringUtils.getString(2131624907).toUpperCase();
                    dialog.positiveText = "";
                    GenericMaterialDialog.TAG = StringUtils.getString(2131624862);
                    dialog.setMessage(StringUtils.getString(2131624861)).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = false;
        } else {
            addressBuffer = new StringBuffer();
            // Keys are sorted so the same selection gives the same address. For known contacts a
            // linked number replaces the key: keys {B, A}, with A linked to A2, give "A2;B" once
            // the trailing ';' is cut.
            List<String> numbers = new ArrayList<>(phoneNumberToId.keySet());
            ContactManager manager = ContactManager.getInstance();
            Collections.sort(numbers);
            nonVoopeeRecipientsCount = 0;
            String addresses = "";
            for (String number : numbers) {
                if (ContactDetailsManager.hasContact(number)) {
                    ContactInfo info = ContactDetailsManager.getContactInfo(number);
                    if (ContactManager.getInstance().linkedNumberMap.get(number) != null) {
                        addresses = addresses + ContactManager.getInstance().linkedNumberMap.get(number) + ";";
                    } else {
                        addresses = addresses + number + ";";
                    }
                    // A known contact adds to nonVoopeeRecipientsCount only when it has contact
                    // info and no voopeeUsers entry. An unknown number always adds to it.
                    if (info != null && manager.voopeeUsers.get(StringUtils.removePrefix(number)) == null) {
                        nonVoopeeRecipientsCount++;
                    }
                    continue;
                }
                addresses = addresses + number + ";";
                nonVoopeeRecipientsCount++;
            }
            new StringBuilder("addresses::").append(addresses).append(" nonVoopeeRecipientsCount::").append(nonVoopeeRecipientsCount);
            if (addresses != null && addresses.length() > 0) {
                currentAddress = addresses.substring(0, addresses.length() - 1);
            } else {
                currentAddress = "";
            }
            result = true;
        }
        return result;
    }

    public final void pickSticker() {
        // Opens the same chooser as pickMedia, with loadAll false and request code 17; the host
        // starts it if the fragment cannot.
        BitmapUtils.isLoading = true;
        HomeScreenMediaChooser.selectedBucket = null;
        Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), HomeScreenMediaChooser.class);
        intent.putExtra("isBucket", true);
        intent.putExtra("loadAll", false);
        try {
            startActivityForResult(intent, 17);
        } catch (IllegalStateException e) {
            activity.startActivityForResult(intent, 17);
        }
    }

    public final void updateAttachButtons() {
        String myNumber = StringUtils.removePrefix(Common.getInstance().getMyNumber());
        // Enabled when any recipient exists and either the user's own number is not among them or
        // it is the only one: {own} enables, {own, X} disables.
        if (phoneNumberToId.size() != 0 && (!phoneNumberToId.containsKey(myNumber) || phoneNumberToId.size() == 1)) {
            galleryButton.setImageResource(2131232018);
            galleryButton.setEnabled(true);
            audioButton.setImageResource(2131232021);
            audioButton.setEnabled(true);
            textToVoiceButton.setImageResource(2131232010);
            textToVoiceButton.setEnabled(true);
            stickerButton.setImageResource(2131232023);
            stickerButton.setEnabled(true);
            // currentAddress is refreshed before updateSendButtonState reads it. Share types leave
            // the send button to their own flow.
            updateAddresses(false);
            new StringBuilder("map::").append(phoneNumberToId.entrySet().iterator().next().getKey());
            if (!isShareOrForwardMessage()) {
                SmsMmsUtils.updateSendButtonState(currentAddress, null, 0, sendMessageButton, fileInfoAcceptButton, null);
            }
        } else {
            disableAttachButtons();
            if (!isShareOrForwardMessage()) {
                SmsMmsUtils.setDisabledButtonStyle(sendMessageButton, null);
            }
        }
    }

    private void disableAttachButtons() {
        galleryButton.setImageResource(2131232019);
        galleryButton.setEnabled(false);
        audioButton.setImageResource(2131232007);
        audioButton.setEnabled(false);
        textToVoiceButton.setImageResource(2131232011);
        textToVoiceButton.setEnabled(false);
        stickerButton.setImageResource(2131232024);
        stickerButton.setEnabled(false);
    }

    public final void hideProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        // The list reappears only while the no-results layout is hidden. Contact modes also tell
        // the adapter that loading has finished.
        if (noResultsLayout.getVisibility() != View.VISIBLE && contactList != null) {
            contactList.setVisibility(View.VISIBLE);
        }
        if (selectionMode != 2 && contactAdapter != null) {
            contactAdapter.notifyLoadComplete();
        }
    }

    public final void showProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        if (noVoopeeContactsLayout != null) {
            noVoopeeContactsLayout.setVisibility(View.GONE);
        }
        if (noContactsLayout != null) {
            noContactsLayout.setVisibility(View.GONE);
        }
        Common.getInstance();
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
    }

    public final void updateSearchState() {
        if (searchField.getText() != null && !TextUtils.isEmpty(searchField.getText().toString())) {
            // With search text, a non-number disables the add button, the no-result text shows,
            // and every empty-state layout and the fast scroller hide. Without text, the fast
            // scroller returns once the list is scrolled past its first row.
            if (!StringUtils.isPhoneNumber(searchNumber.trim())) {
                sendButton.setEnabled(false);
                sendButton.setTextColor(activity.getResources().getColor(2131099794));
            }
            noResultText.setVisibility(View.VISIBLE);
            fastScroller.setVisibility(View.GONE);
            noVoopeeContactsLayout.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
            noContactsLayout.setVisibility(View.GONE);
        } else {
            noResultText.setVisibility(View.GONE);
            if (fastScroller != null && layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 0
                    && selectionMode != 2) {
                fastScroller.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void updateNoResult() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. In type 6, a search matching an already selected number
                // keeps the add button disabled; any other case enables it. The spinner ends
                // either way.
                if (noResultText != null) {
                    checkDuplicate: {
                        // a number already among the group participants cannot be added again
                        if (messageRecipientType == 6) {
                            if (MessagesCache.getSelectedNumbers()
                                    .containsKey(StringUtils.removePrefix(searchField.getText().toString()))) {
                                new StringBuilder("contains :: ").append(searchField.getText().toString());
                                noResultText.setVisibility(View.GONE);
                                sendButton.setEnabled(false);
                                sendButton.setTextColor(activity.getResources().getColor(2131099794));
                                break checkDuplicate;
                            }
                        }
                        new StringBuilder("not contains :: ").append(searchField.getText().toString());
                        noResultText.setVisibility(View.GONE);
                        sendButton.setEnabled(true);
                        sendButton.setTextColor(-16777216);
                    }
                    hideProgress();
                }
            }
        });
    }

    public final void hideNoResults() {
        if (noResultsLayout != null) {
            noResultsLayout.setVisibility(View.GONE);
        }
        // The list is shown again only when its adapter has rows, the same rule the two helpers
        // below use.
        if (contactList != null && contactList.getAdapter() != null && contactList.getAdapter().getItemCount() > 0) {
            contactList.setVisibility(View.VISIBLE);
            hideProgress();
        }
    }

    private void hideNoVoopeeContacts() {
        if (noVoopeeContactsLayout != null) {
            noVoopeeContactsLayout.setVisibility(View.GONE);
        }
        if (contactList != null && contactList.getAdapter() != null && contactList.getAdapter().getItemCount() > 0) {
            contactList.setVisibility(View.VISIBLE);
            hideProgress();
        }
    }

    private void hideNoContacts() {
        if (noContactsLayout != null) {
            noContactsLayout.setVisibility(View.GONE);
        }
        if (contactList != null && contactList.getAdapter() != null && contactList.getAdapter().getItemCount() > 0) {
            contactList.setVisibility(View.VISIBLE);
            hideProgress();
        }
    }

    @Override
    @TargetApi(11)
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View view, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Fades the header as it is pushed up: offset 20 on a 40 px header gives alpha 0.5.
            view.setAlpha(1.0F - (float) offset / view.getMeasuredHeight());
        }
    }

    @Override
    @TargetApi(11)
    public final void onStickyHeaderChanged(StickyListHeadersListView l, View view, int itemPosition, long headerId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A new header starts fully opaque.
            view.setAlpha(1.0F);
        }
    }

    public final int getMessageRecipientType() {
        return messageRecipientType;
    }

    @Override
    public final void onConversationsLoaded(List<MessageThread> threads) {
        // The list is stored in every case. The adapter is updated and refiltered only on page 3,
        // in messages state 8 and for a share type.
        MessageRecipientSelectionActivity.messageThreads = threads;
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8 && isShareOrForwardMessage()) {
            threadAdapter.threads = threads;
            filterRecipients(currentSearchText, "conver");
        }
    }

    public final void addTypedRecipient(String input) {
        // All whitespace is removed first, so "12 34" becomes "1234".
        String withoutSpaces = input.replaceAll("\\s", "");
        String number = withoutSpaces.trim();
        View view = inflateBubble(number);
        if (contactDetailsManager == null) {
            contactDetailsManager = new ContactDetailsManager();
        }
        String displayName;
        // A known contact with a name gets its name and id in the tag. Any other number gets the
        // cleaned number as key, -1 as id and itself as name.
        if (ContactDetailsManager.hasContact(number) && ContactDetailsManager.hasDisplayName(number)) {
            displayName = ContactDetailsManager.getDisplayName2(number);
            view.setTag(new Object[]{StringUtils.removePrefix(String.valueOf(number)), number,
                    Long.valueOf(ContactDetailsManager.getContactId2(number)), displayName});
        } else {
            view.setTag(new Object[]{number.equals(number) ? StringUtils.cleanNumber(number) : StringUtils.removePrefix(number),
                    number, Long.valueOf(-1L), number});
            displayName = number;
        }
        ((TextView) view.findViewById(2131298373)).setText(displayName);
        // The map key matches tag element 0 in both cases, unless a known contact's display name
        // equals its number.
        phoneNumberToId.put(displayName.equals(number) ? StringUtils.cleanNumber(number) : StringUtils.removePrefix(number), -1L);
        final View bubble = view;
        // Replaces the click listener set by inflateBubble, so these bubbles scroll without the
        // tag length check.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToContact(String.valueOf(((Object[]) bubble.getTag())[2]), String.valueOf(((Object[]) bubble.getTag())[1]));
            }
        });
        // Runs after the map entry exists, so the attach buttons can enable for this number.
        updateAttachButtons();
        if (number.length() < 3) {
            view.setBackgroundResource(2131231647);
        } else {
            ContactManager.getInstance().loadAvatar(view, StringUtils.removePrefix(number));
        }
        new StringBuilder("contact bubble length:: ").append(((Object[]) view.getTag()).length);
        String key = StringUtils.removePrefix(withoutSpaces.trim());
        String.valueOf(ContactDetailsManager.hasContact(key));
        String.valueOf(ContactDetailsManager.hasContact(key) && !TextUtils.isEmpty(ContactDetailsManager.getContactId2(key)));
        // The adapter toggles under the prefixless number with the known contact id, or with "-1"
        // for an unknown number.
        View added = addBubble(view, membersContainer.getChildCount());
        String contactId;
        if (ContactDetailsManager.hasContact(key) && !TextUtils.isEmpty(ContactDetailsManager.getContactId2(key))) {
            contactId = ContactDetailsManager.getContactId2(key);
            ContactSelectionRecyclerAdapter.toggleSelection(key, String.valueOf(contactId), added);
        } else {
            ContactSelectionRecyclerAdapter.toggleSelection(key, "-1", added);
            contactId = "";
        }
        // Participant types record the number under the contact id, or under an empty one.
        if (messageRecipientType == 6 || messageRecipientType == 8) {
            toggleParticipant(StringUtils.cleanNumber(withoutSpaces), true, contactId);
        }
        updateHeader();
    }

    public static void addThreadAddress(String address, String threadGroupId) {
        // Group addresses are keyed by group id, single ones by the cleaned prefixless number.
        // Entries follow cursor order, so an index is also a list position for scrollToContact.
        if (address.contains(";")) {
            MessagesCache.getInstance();
            MessagesCache.getThreadAddresses().add(threadGroupId);
        } else {
            MessagesCache.getInstance();
            MessagesCache.getThreadAddresses().add(StringUtils.removePrefix(StringUtils.cleanNumber(address)));
        }
    }

    public static void buildThreadAddresses(Cursor cursor) {
        MessagesCache.getInstance();
        // Reads column 1 as the address and column 7 as the group id, from the cursor's current
        // position onward; a cursor already past its last row adds nothing.
        MessagesCache.getThreadAddresses().clear();
        while (cursor.moveToNext()) {
            addThreadAddress(cursor.getString(1), cursor.getString(7));
        }
    }

    public final void loadThreads(final boolean refresh) {
        // Only under the share conditions. The loaded cursor replaces threadCursor, closing the
        // old one if it differs, and rebuilds the address cache; with refresh, the list is updated
        // on the UI thread.
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8 && isShareOrForwardMessage()) {
            NCEMessageServiceImpl.getInstance().loadThreads(new NCEMessageServiceImpl.ThreadLoadListener() {
                @Override
                public void onThreadsLoaded(Cursor cursor) {
                    if (threadCursor != null && threadCursor != cursor) {
                        threadCursor.close();
                    }
                    threadCursor = cursor;
                    if (cursor != null) {
                        buildThreadAddresses(cursor);
                    }
                    if (refresh) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initThreadList();
                            }
                        });
                    }
                }
            });
        }
    }

    public final synchronized void initThreadList() {
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8 && isShareOrForwardMessage()) {
            new StringBuilder("contactListView.getAdapter().equals(mMessageThreadRecyclerAdapter) ..")
                    .append(contactList.getAdapter().equals(threadAdapter));
            // If the list shows another non-empty adapter, only threadAdapter is notified;
            // otherwise threadAdapter is attached. The messages manager refreshes either way.
            if (contactList.getAdapter() != null && (contactList.getAdapter() == null || contactList.getAdapter().getItemCount() != 0)
                    && !contactList.getAdapter().equals(threadAdapter)) {
                new StringBuilder("initThreadList:: notifyDataSetChanged").append(contactList.getVisibility());
                threadAdapter.notifyDataSetChanged();
            } else if (contactList != null) {
                contactList.setAdapter(threadAdapter);
            }
            new StringBuilder("initThreadList :: ").append(threadAdapter.getItemCount());
            if (contactList != null && contactList.getAdapter() != null) {
                contactList.getAdapter().equals(threadAdapter);
            }
            HalfPriceAndroidClientActivity.getInstance().messagesManager.refresh();
        }
    }

    public final boolean isSearching() {
        // True only when the search field is visible and holds text.
        return searchField != null && searchField.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(searchField.getText().toString());
    }

    public final boolean isShareOrForwardMessage() {
        new StringBuilder("isShareOrForwardMessage getMessageRecipientType()::").append(messageRecipientType);
        // Types 1, 2, 4 and 5 are the share or forward kinds.
        return messageRecipientType == 1 || messageRecipientType == 2 || messageRecipientType == 5 || messageRecipientType == 4;
    }

    public final void showCoolBar() {
        // Creates and caches the dialog on the host if it is missing. With flagG the dialog is
        // locked and cannot be cancelled. Its input text is cleared and left-aligned, with the
        // cursor hidden and clicks off, before it is shown.
        if (coolBarDialog == null) {
            try {
                coolBarDialog = CoolBarDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("type", StringUtils.getString(2131624337));
                coolBarDialog.setArguments(args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            HalfPriceAndroidClientActivity.getInstance().coolBarDialog = coolBarDialog;
        }
        if (HalfPriceAndroidClientActivity.flagG) {
            CoolBarDialog.dismissible = false;
            coolBarDialog.locked = true;
            coolBarDialog.setCancelable(false);
        }
        if (coolBarDialog.inputText != null) {
            coolBarDialog.inputText.setGravity(Gravity.LEFT);
            coolBarDialog.inputText.setCursorVisible(false);
            coolBarDialog.inputText.setClickable(false);
            coolBarDialog.inputText.setHorizontalScrollBarEnabled(false);
            coolBarDialog.inputText.getText().clear();
        }
        if (!coolBarDialog.isShowing()) {
            coolBarDialog.show(getChildFragmentManager(), "coolbar");
        }
    }

    public final void showStickerDialog() {
        // The previous sticker dialog is handed to the host before a new one replaces it. The new
        // one reports back through this fragment and cannot be cancelled.
        ensureStickerCoolBar();
        if (stickerDialog != null) {
            HalfPriceAndroidClientActivity.getInstance().stickerDialog = stickerDialog;
        }
        stickerDialog = StickerDialog.newInstance();
        stickerDialog.setCallBack(this);
        stickerDialog.setCancelable(false);
        if (!stickerDialog.isDialogShowing()) {
            stickerDialog.show(getChildFragmentManager(), "coolbar");
        }
    }

    public final void ensureStickerCoolBar() {
        if (secondaryCoolBar == null) {
            try {
                secondaryCoolBar = CoolBarDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("type", StringUtils.getString(2131625232));
                secondaryCoolBar.setArguments(args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            HalfPriceAndroidClientActivity.getInstance().stickerCoolBarDialog = secondaryCoolBar;
        }
    }

    private void requestRoomInfo() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, replaces any showing progress dialog and starts the 30-second
                // timeout, while the fetch below goes out at once.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                        StringUtils.getString(2131624750), true, false);
                progressDialog.setCancelable(false);
                // give up after 30 seconds without a room response
                roomTimer = new CountDownTimer(30000L, 1000L) {
                    @Override
                    public final void onFinish() {
                        cancelRoomRequest();
                        SnackBarManager.show(contactList, StringUtils.getString(2131624121));
                    }

                    @Override
                    public final void onTick(long millisUntilFinished) {
                        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
                    }
                };
                roomTimer.start();
            }
        });
        NCESpeedChatServiceImpl.getInstance();
        // The room key joins the thread's numbers with '_', so "A;B" becomes "A_B"; the answer
        // arrives through onRoomChanged.
        NCESpeedChatServiceImpl.fetchRoom(selectedThread.address.replace(";", "_"));
    }

    private void createGroupRoom() {
        // Ignored while a request is already pending.
        if (!roomRequestPending) {
            roomRequestPending = true;
            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                    StringUtils.getString(2131624750), true, false);
            progressDialog.setCancelable(false);
            // Members come from the selected thread or from currentAddress, with ';' turned into
            // '_' and '+' removed: "+A;B" becomes "A_B".
            String members = selectedThread != null ? selectedThread.address.replaceAll(";", "_").replaceAll("\\+", "")
                    : currentAddress.replaceAll(";", "_").replaceAll("\\+", "");
            NCESpeedChatServiceImpl.getInstance();
            NCESpeedChatServiceImpl.createRoom(members, new SipManager.RoomResponseListener() {
                @Override
                public void handleResponse(Room room) {
                    if (room != null) {
                        // An empty status counts as 0 and takes the default branch; groupId is
                        // stored before the switch.
                        int statusCode = TextUtils.isEmpty(room.statusCode) ? 0 : Integer.valueOf(room.statusCode).intValue();
                        groupId = room.groupId;
                        switch (statusCode) {
                            case 200:
                                // The room is made: what was composed goes to it.
                                cancelRoomRequest();
                                if (messageRecipientType == 5) {
                                    sendSharedContact(room, room.groupId, false);
                                } else if (messageRecipientType != 1 && TextUtils.isEmpty(sharedPath)) {
                                    doSendMessage(room, room.groupId, false);
                                } else {
                                    doForward(room, room.groupId);
                                }
                                break;
                            // 404 marks the details view's current thread as having no room and
                            // reloads it; nothing is sent.
                            case 404:
                                {
                                    cancelRoomRequest();
                                    MessagesManager manager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                                    if (manager != null && manager.smsDetailsView != null
                                            && manager.smsDetailsView.messageThread != null) {
                                        manager.smsDetailsView.messageThread.roomStatus = 1;
                                        manager.loadThread(manager.smsDetailsView.messageThread, true);
                                    }
                                    break;
                                }
                            // Any other status, like a null room below, sends without a room with
                            // autoSend true; contacts and plain messages also get a snackbar.
                            default:
                                cancelRoomRequest();
                                if (messageRecipientType == 5) {
                                    sendSharedContact(null, null, true);
                                    SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                                    break;
                                }
                                if (messageRecipientType != 1 && TextUtils.isEmpty(sharedPath)) {
                                    doSendMessage(null, null, true);
                                    SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                                    break;
                                }
                                doForward(null, null);
                                break;
                        }
                    } else {
                        cancelRoomRequest();
                        if (messageRecipientType == 5) {
                            sendSharedContact(null, null, true);
                            SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                        } else if (messageRecipientType != 1 && TextUtils.isEmpty(sharedPath)) {
                            doSendMessage(null, null, true);
                            SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                        } else {
                            doForward(null, null);
                        }
                    }
                }
            });
            // fall back to sending without a room after 30 seconds
            roomTimer = new CountDownTimer(30000L, 1000L) {
                @Override
                public final void onFinish() {
                    cancelRoomRequest();
                    if (messageRecipientType == 5) {
                        sendSharedContact(null, null, true);
                        SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                    } else if (messageRecipientType != 1 && TextUtils.isEmpty(sharedPath)) {
                        doSendMessage(null, null, true);
                        SnackBarManager.show(contactList, StringUtils.getString(2131624686));
                    } else {
                        doForward(null, null);
                    }
                }

                @Override
                public final void onTick(long millisUntilFinished) {
                    new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
                }
            };
            // Whichever comes first, the response or this timer, calls cancelRoomRequest, which
            // also stops the timer.
            roomTimer.start();
        }
    }

    public final void cancelRoomRequest() {
        // Clears the pending flag, stops the timer, dismisses the progress dialog and drops the
        // profile's room transaction keyed by currentAddress.
        roomRequestPending = false;
        if (roomTimer != null) {
            roomTimer.cancel();
            roomTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (SipManager.getInstance() != null && HalfPriceService.localProfile != null) {
            HalfPriceService.localProfile.getRoomTransactionMap().remove(SmsMmsUtils.toRoomKey(currentAddress));
        }
    }

    public final int getRecipientCount() {
        new StringBuilder("getMessageRecipientType()::").append(messageRecipientType);
        if (tempMembers != null) {
            new StringBuilder("tempMembers()::").append(tempMembers.size());
        }
        if (phoneNumberToId != null) {
            new StringBuilder("phoneNumberToPhoneIdMappings()::").append(phoneNumberToId.size());
        }
        if (membersContainer != null) {
            new StringBuilder("membersContainer()::").append(membersContainer.getChildCount());
        }
        // Type 6 with members counts tempMembers minus one, so 4 members report 3; every other
        // case counts bubbles.
        return messageRecipientType == 6 && tempMembers.size() > 0 ? tempMembers.size() - 1 : bubbleViews.size();
    }

    public final void toggleParticipant(String number, boolean selected, String contactId) {
        // Selecting adds to tempMembers in type 6 but removes from it in other types, and
        // deselecting does the reverse. toggledNumbers flips on each selection and loses the
        // number on deselection; in type 6, selecting X twice leaves X in tempMembers but not in
        // toggledNumbers.
        if (selected) {
            if (this.messageRecipientType == 6) {
                if (!tempMembers.contains(number)) {
                    tempMembers.add(number);
                }
            } else if (tempMembers.contains(number)) {
                tempMembers.remove(number);
            }
            if (toggledNumbers.contains(number)) {
                toggledNumbers.remove(number);
                toggledNames.remove(contactId);
            } else {
                toggledNumbers.add(number);
                toggledNames.add(contactId);
            }
        } else {
            if (this.messageRecipientType == 6) {
                if (tempMembers.contains(number)) {
                    tempMembers.remove(number);
                }
            } else if (!tempMembers.contains(number)) {
                tempMembers.add(number);
            }
            if (toggledNumbers.contains(number)) {
                toggledNumbers.remove(number);
                toggledNames.remove(contactId);
            }
        }
        new StringBuilder("toggleParticipants :: ").append(tempMembers.toString());
    }

    @Override
    public final void onRoomChanged(Room room) {
        // Every room event ends the pending request. A failed upgrade shows a snackbar, and
        // upgrades need a numeric status. Other events copy members, group, name, phone, mute
        // timer, member count and session into the selected thread and mark its room loaded.
        cancelRoomRequest();
        if (room.action.equalsIgnoreCase("upgrade") && Integer.valueOf(room.statusCode).intValue() != 200) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackBarManager.show(contactList, StringUtils.getString(2131624121));
                }
            });
        } else if (selectedThread != null) {
            String address = SmsMmsUtils.normalizeAddressList(room.members.replace("_", ";"));
            String newGroupId = room.groupId;
            String groupName = room.groupName;
            String phone = room.phone;
            String memberCount = room.memberCount;
            String session = room.session;
            groupId = newGroupId;
            new StringBuilder("getCurrentGroupId():: ").append(selectedThread.groupId);
            // isCareRoom decides read-only; doForward and forwardAudio then refuse to send to this
            // thread.
            if (SmsMmsUtils.isCareRoom(room.members)) {
                selectedThread.readOnly = 1;
            } else {
                selectedThread.readOnly = 0;
            }
            selectedThread.address = address;
            selectedThread.groupId = newGroupId;
            selectedThread.groupName = groupName;
            selectedThread.phone = phone;
            if (!TextUtils.isEmpty(room.muteTimer)) {
                selectedThread.muteTimer = Long.valueOf(room.muteTimer);
                new StringBuilder(" mutethread muteTimer:: ").append(Long.valueOf(room.muteTimer));
            }
            if (!TextUtils.isEmpty(memberCount)) {
                selectedThread.memberCount = Integer.valueOf(memberCount);
            }
            selectedThread.roomLoaded = 1;
            if (!TextUtils.isEmpty(session)) {
                selectedThread.session = session;
            }
        }
    }

    private boolean isMediaShare() {
        // True for non-audio JSON media shares, the same test doForward's first branch applies.
        return sharedPath != null && !sharedPath.equals("") && !sharedPath.contains("_VOX") && !sharedPath.contains(".m4a")
                && !SmsMmsUtils.getJsonValue(sharedPath, "path").equals("");
    }

    @Override
    public final void onStickerGroupViewed() {
        // Refreshes the new-sticker indicator after a sticker group has been viewed.
        updateStickerIndicator();
    }

    /** The title shows the new number of recipients. */
    @Override
    public final void onSelectionCountChanged(int newCount) {
        updateHeader();
    }

    static class MemorySafeHandler extends Handler {
        /**
         * Holds the fragment directly. Posted Runnables run on their own and skip handleMessage,
         * so only plain messages, such as message 0 from layoutManager, reach it.
         */
        private MessageRecipientSelectionActivity fragment;

        public MemorySafeHandler(MessageRecipientSelectionActivity fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // The message contents are ignored, so any plain message triggers the check below;
            // fastScroller must already be set, as onCreateView does.
            super.handleMessage(message);
            MessageRecipientSelectionActivity target = this.fragment;
            // hide the fast scroller once its bubble is no longer shown
            if (target.fastScroller.getBubble() != null && target.fastScroller.getBubble().getVisibility() != View.VISIBLE) {
                target.fastScroller.setVisibility(View.GONE);
            }
        }
    }
}
