/*
 * Shows one conversation, either one-to-one or group, as a fragment on the activity's page 3. It
 * loads pages of messages into a RecyclerView, composes and sends text, attachments and stickers,
 * and keeps the activity's shared header and bottom bar in step. Opening goes through
 * openConversation or updateGroupThread, which fill messageThread, load the draft once and start a
 * page load. Loads query NCEMessageServiceImpl with a Callback that hands the cursor to
 * NCEMessagesImpl; this view is registered as its messageLoaderListener and fills the static
 * threadAdapter in onMessagesLoaded. Sending runs sendComposedMessage and then sendSmsMessage on a
 * background thread, which calls sendSms for a single number and sendGroupMessage for groups and
 * speed-chat rooms. Room updates arrive through the two onRoomChanged methods, and background
 * threads hand view work to uiHandler or runOnUiThread.
 */
package ph.privivex.nce.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;

import ehorizon.com.data.data.local.StickersLocalDataSource;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.customviews.OptimizedEditText;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.database.provider.BaseContentProvider;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.emoticons.EmoticonTouchListener;
import ph.privivex.nce.messages.emoticons.EmoticonsOnCoolBarAdapter;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEUIDGeneratorUtils;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class SMSDetailsView extends OptimizedFragment implements
    View.OnClickListener,
    View.OnFocusChangeListener,
    CompoundButton.OnCheckedChangeListener,
    NCEMessageServiceImpl.RoomChangeListener,
    NCESpeedChatServiceImpl.RoomChangeListener,
    NCEMessagesImpl.MessageLoaderListener, StickerDialog.StickerCallBack, Prefs.PrefsChangedListener {

  /**
   * Set by getOutputFile(1), which openCamera reaches through getOutputUri(1) before it launches
   * the camera with request code 100. handleActivityResult reads it back to register the photo
   * with MediaStore and open the preview. The field is static, so it holds the last path across
   * fragment instances.
   */
  private static String capturedImagePath;
  private static boolean allSelected;
  /**
   * Group id whose member mappings are held in contactMappings. updateGroupThread reuses the
   * cached mappings only while this equals the group being shown; its background lookup sets both
   * fields together.
   */
  public static String lastGroupId;
  public static boolean hasDraftLoaded;
  /**
   * Member lookup from ContactsDataAccess.getContactMappings. setGroupContacts reads each value as
   * {name, number, Integer GSM flag} at indexes 0, 1 and 2, so a value of any other shape throws
   * and is caught there. The field is static and shared by every instance.
   */
  public static Map<String, Object[]> contactMappings;
  /**
   * A single adapter shared through this static field. onActivityCreated replaces it on each
   * creation, and static helpers such as updateMenuIcons read it, so it belongs to the view
   * created most recently.
   */
  public static ThreadRecyclerAdapter threadAdapter;
  /**
   * Matches one or more ASCII digits and nothing else. Callers apply it after
   * Utils.stripFormatting to tell a single phone number from a named or multi-part address; an
   * address that keeps a ';' separator or any letter fails.
   */
  public static final Pattern numericPattern = Pattern.compile("^[0-9]+$");
  static final String logTag = SMSDetailsView.class.getSimpleName();
  /**
   * Overwritten by every getCurrentAddress call and also by openConversation and
   * updateGroupThread. updateHeader does its work only while this holds a non-empty value.
   */
  public static String currentAddress = null;
  /**
   * Copied from the send call's setReceivedOrSent flag. While it is set, loadSmsPage asks for one
   * row more than usual (31 instead of 30, or the count plus one), so the message just sent fits
   * in the page.
   */
  public static boolean receivedOrSentSms = false;
  public static boolean isSending = false;
  public static boolean groupDetailsShown = false;
  public static boolean isSpeedChatPending = false;
  public static boolean isListLoaded = false;
  /**
   * While true, the next onMessagesLoaded on the normal path calls scrollToUnreadPosition. Each
   * send sets it again, and the post inside scrollToUnreadPosition clears it once the list has
   * visible rows.
   */
  public static boolean isFirstLoad = true;
  /**
   * Written by keyboardCheckRunnable and reset by onDestroy.
   */
  public static boolean isKeyboardVisible = false;
  public static boolean isRoomChanging = false;
  public static boolean isMmsOpened = false;
  public static boolean isForwarding = false;
  public String forwardRecipients = "";
  public static int activeThreadId = -1;
  /**
   * Chooses the branch of loadMoreMessages (native sync or first page) and stops the scroll
   * listener from showing the scroll-down button during paging. onMessagesLoaded clears it once
   * the extra page is shown.
   */
  public static boolean isLoadingMore = false;
  public static boolean isViewActive = false;
  /**
   * Set by enterSelectionMode and cleared by exitSelectionMode and onDestroy. While it is set,
   * onResume refreshes the toolbar icons and updateGroupHeader leaves the reply area alone.
   */
  public static boolean isInSelectionMode = false;
  public static boolean isDraftLoading = false;
  /**
   * saveDraft sets this. While it is set, loadDraft takes the text from the recipient selection
   * screen instead of querying the stored draft, and refreshThreadView with viewState 0 keeps the
   * compose text.
   */
  public static boolean isDraftSaving = false;
  /**
   * When this is set and the thread has unread messages, scrollToUnreadPosition restores
   * unreadPosition and unreadOffset instead of jumping near the end, then clears it. onDestroy
   * also ignores hasUnread alone while it is set.
   */
  public static boolean goToGroupDetails = false;
  /** Set when the group screen opens from a conversation, so the unread marker is shown again on return. */
  public static boolean shouldRestoreUnread = false;
  /**
   * Makes openConversation and updateGroupThread load the stored draft only once per opening.
   * onDestroy and showMmsPreview reset it, so the draft is read again after those points.
   */
  public static boolean hasCreatedDraft = false;
  /** Set when a screen shown over the conversation closes: the next refresh loads its messages again. */
  public static boolean needsRefresh = false;
  public MMSPreviewFragment mmsPreviewFragment;
  /**
   * Shared with the activity's coolBarDialogRight, so one instance serves every opening of this
   * view. It is dismissed when a message is sent and when the view is destroyed.
   */
  public CoolBarDialog coolBarDialog;
  StickerDialog stickerDialog;
  /**
   * Background thread running syncRunnable. restartSync interrupts the previous thread before it
   * starts a new one; the runnable checks the interrupt flag only before loading begins, so an
   * interrupt after that point does not stop the query.
   */
  Thread syncThread;
  public String composeText;
  /**
   * Whether the open address may receive messages. openConversation, setGroupContacts and
   * isValidRecipient set it; onSaveInstanceState saves it as "sendableState" and onActivityCreated
   * restores it. The gallery and sticker buttons act only while it is true.
   */
  public boolean isSendable;
  /**
   * True when the user messages their own number outside a group, unless the debug preference is
   * on; onCreateView computes it. While it is true, the text watcher clears anything typed, and
   * the attachment buttons and sendComposedMessage show showInvalidRecipientDialog instead of
   * acting.
   */
  public boolean isInvalidRecipient;
  /**
   * First non-zero height of the compose box, captured by its layout listener. sendComposedMessage
   * shrinks the box back to this height after a send.
   */
  int defaultComposeHeight;
  /**
   * The open conversation: its address, group id and name, speed-send and disabled flags, unread
   * count and mute duration. Most decisions in this view read it, and getCurrentAddress and
   * getCurrentGroupId derive from it.
   */
  public MessageThread messageThread;
  /** Group id, name and members of the group shown, as SmsMmsUtils.getGroupInfo reads them; null to read again. */
  public String[] groupInfo;
  /**
   * Contact of a one-to-one conversation, built in openConversation or by ContactNameAsyncTask.
   * getCurrentAddress falls back to its number when messageThread is null.
   */
  public ContactModel contactModel;
  public HalfPriceAndroidClientActivity mainActivity;
  public MMSAudioDialog audioDialog;
  public Dialog dialog;
  TextView titleView;
  public TextView recipientsView;
  public LinearLayout bottomBar;
  private ContentResolver contentResolver;
  private EmoticonTouchListener emoticonTouchListener;
  /**
   * Rows last delivered to onMessagesLoaded; enterSelectionMode hands this same list to the
   * adapter.
   */
  List<Message> messages;
  /**
   * Member numbers that setGroupContacts builds. The field is null until that method has run, and
   * getRecipientAddresses then returns null.
   */
  private List<String> recipientAddresses;
  EmoticonsOnCoolBarAdapter emoticonAdapter;
  private ArrayList<ContactModel> selectedContacts;
  private Thread loaderThread;
  /**
   * Last content URI received from a picker, or the one passed to the camera as EXTRA_OUTPUT. The
   * sticker branch reads it on a background thread after handleActivityResult has returned.
   */
  private Uri pendingUri;
  ArrayList<ContactModel> contactModels;
  /**
   * Posted by setGroupContacts to fill the subtitle and the send state. showSmsLayout removes it
   * if it has not run yet.
   */
  private Runnable groupContactsRunnable;
  private MatrixCursor matrixCursor;
  private ContentObserver contentObserver;
  /**
   * Layout params of the ScrollView around the compose box; the text watcher and
   * sendComposedMessage change its height. The cast in onCreateView requires that ScrollView's
   * parent to be a LinearLayout.
   */
  LinearLayout.LayoutParams composeLayoutParams;
  /**
   * 30-second countdown that runs while a speed-chat room is created or reconnected. When it
   * finishes it dismisses the progress dialog and shows a failure message; dismissSendProgress
   * cancels it.
   */
  private CountDownTimer sendTimer;
  Dialog cantReplyDialog;
  private ProgressDialog progressDialog;
  Dialog replyDialog;
  private Dialog confirmDialog;
  private CheckBox checkBox;
  private Button dialogPositiveButton;
  private Button dialogNegativeButton;
  private Button confirmButton;
  private Button dismissButton;
  private TextView dialogTitle;
  private ImageView avatarView;
  String draftMessage;
  /**
   * Guards room creation in onClick, so repeated send taps while a room is being created start
   * only one request. dismissSendProgress clears it.
   */
  private boolean isSpeedChatRequested;
  private long loadStartTime;
  /**
   * maxHeight is lineHeight × maxLines + reservedHeight, recomputed before each draw once the
   * compose box has a height. With a line height of 40 px and 6 lines it comes to 240 px plus
   * reservedHeight. maxLines is 4 at 120 or 160 dpi and 6 at any other density.
   */
  int maxHeight;
  int maxLines;
  int reservedHeight;
  /**
   * First visible row and its top offset, saved when Load more is tapped. onMessagesLoaded scrolls
   * back to that row, shifted by the number of rows added, and then sets lastPosition to -1.
   */
  private int lastPosition;
  private int lastOffset;
  /**
   * Restored by scrollToUnreadPosition when goToGroupDetails is set.
   */
  private int unreadPosition;
  private int unreadOffset;
  /**
   * After the keyboard is asked to close, polls every 5 ms and shows the sticker dialog once the
   * keyboard is gone, then cancels itself.
   */
  private Timer stickerTimer;
  MessagesManager messagesManager;
  private View rootView;
  private Unbinder unbinder;
  private ImageView muteIcon;
  @BindView(2131296425)
  public ImageView badge;
  ImageView headerAvatarView;
  private FabButtonManager fabManager;
  private ToolbarManager toolbarManager;
  private ContactDetailsManager contactDetailsManager;
  /**
   * Set at the start of every click and cleared when an emoji is typed. While it is set,
   * beforeTextChanged does not drop a deleted two-char emoji from pendingEmojis, so clearing a box
   * that holds only one emoji after a click keeps that entry in the list.
   */
  private boolean isFromSend;
  @BindView(2131297581)
  Button buttonLoadMore;
  @BindView(2131296666)
  ImageView camera;
  @BindView(2131296864)
  public OptimizedEditText composeMessage;
  @BindView(2131297274)
  public LinearLayout emoticonBar;
  @BindView(2131297390)
  HListView emoticonList;
  @BindView(2131296941)
  FloatingActionButton fabScrollUp;
  @BindView(2131296980)
  ImageView gallery;
  @BindView(2131297580)
  LinearLayout layoutLoadMore;
  @BindView(2131296671)
  LinearLayout llCantReply;
  @BindView(2131296537)
  Button mCoolbarToggle;
  @BindView(2131298507)
  ImageView micBtn;
  @BindView(2131297582)
  ProgressBar progressLoadMore;
  @BindView(com.facebook.R.id.scrollView)
  ScrollView scrollView;
  @BindView(2131296563)
  public AppCompatImageButton sendButton;
  @BindView(2131297450)
  LinearLayout smsLinearLayout;
  @BindView(2131297396)
  public RecyclerView smsThreadDetailsListView;
  @BindView(2131298077)
  public ImageView stickerBarIcon;
  @BindView(2131297354)
  LinearLayout textAreaBar;
  @BindView(2131297449)
  LinearLayout tifLinearLayout;
  @BindView(2131298482)
  public TextView unreadPopUp;
  /**
   * Text and attachment that the confirm dialog sends to the address stored as recipientsView's
   * tag. Both are emptied after that send.
   */
  public String pendingAttachmentPath = "";
  public String pendingMessageText = "";
  public boolean hasUnread = false;
  public int composeMode = 0;
  /**
   * Set to 1 by onPause and the camera button, and to 0 by onDestroy. refreshThreadView clears the
   * compose text when it is 0 and calls restoreComposeState when it is 1.
   */
  public int viewState = 1;
  /**
   * Debounces the keyboard check. Each layout pass removes the pending check and schedules a new
   * one 500 ms later, so the check runs only after layout has been quiet for that long.
   */
  ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      HalfPriceAndroidClientActivity.getHandler().removeCallbacks(SMSDetailsView.this.keyboardCheckRunnable);
      HalfPriceAndroidClientActivity.getHandler().postDelayed(SMSDetailsView.this.keyboardCheckRunnable, 500L);
    }
  };
  public String pendingText = "";
  private String stickerPath = "";
  /**
   * Path that the next sendComposedMessage hands to sendSmsMessage as the attachment; that method
   * then sets it back to null.
   */
  public String pendingCaption = null;
  /**
   * Address that storePendingAddress saves on the instance the messages manager holds.
   */
  public String pendingAddress = null;
  public String selectedNumber;
  public Room room;
  /**
   * True when the one-to-one thread has a native thread id. Load more then pages through the
   * native message store with loadMoreMessages instead of reloading the local page.
   */
  private boolean hasLocalThreads = false;
  private boolean isVoopeeContact = false;
  public boolean isNewlyOpened = true;
  public boolean isNativeLoad = false;
  /** Set by the SIP service when a message for the open conversation came in the background. */
  public boolean retrieveLocalMessages = false;
  /**
   * Set when a scroll ends before any row has been laid out. The global layout listener in
   * onCreateView then scrolls to the last row once and clears it.
   */
  boolean needsScrollFix = false;
  /**
   * True from the Load more tap until its page arrives. It keeps the load-more bar visible in the
   * scroll listener and sends onMessagesLoaded down the path that keeps the reading position.
   */
  private boolean isLoadMorePressed = false;
  /**
   * Date boundary for paging native messages. On first use, loadMoreMessages fills it from the
   * 30th newest local message, and each sync returns the next boundary. A value of 0 means no
   * boundary is known yet.
   */
  private long latestNativeSmsDate = 0L;
  /**
   * Elapsed-realtime stamp of the last accepted click, used by the 1000 ms guard in onClick.
   */
  private long lastClickTime = 0L;
  /**
   * Drives send-button enabling in updateHeader: states 0 to 2 enable the button only when there
   * is text, and state 3 always enables it. openConversation and setGroupContacts set it to 0 or
   * 1.
   */
  public int composeState = 0;
  /**
   * Created without a Looper argument, so it posts to the thread that constructed the fragment.
   * Background threads in this class post their view work to it.
   */
  Handler uiHandler = new Handler();
  /**
   * Cursor behind the rows shown. Each load callback closes the previous cursor before keeping the
   * new one, and onMessagesLoaded reads its count to size pages.
   */
  Cursor messageCursor = null;
  public SmoothScrollLayoutManager layoutManager = null;
  /**
   * Two-char emoji typed into the compose box; onTextChanged records them and beforeTextChanged
   * removes them again when they are deleted.
   */
  List<CharSequence> pendingEmojis = new ArrayList<>();
  /**
   * Runs only on the conversation page with a thread open. The keyboard counts as shown when the
   * part of the window below the visible frame is larger than 15% of the root height: with a 1920
   * px root and a visible bottom at 1100, the difference of 820 exceeds 288. While the keyboard is
   * shown the check repeats every 500 ms and hides the main views; once it is hidden it shows them
   * and removes the layout listener.
   */
  Runnable keyboardCheckRunnable = new Runnable() {
    @Override
    public void run() {
      HalfPriceAndroidClientActivity.getHandler().removeCallbacks(SMSDetailsView.this.keyboardCheckRunnable);
      if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && SmsMmsUtils.isThreadOpen()) {
        Rect virtDisplayFrame = new Rect();
        int rootHeight;
        int heightDiff;
        if (textAreaBar != null) {
          textAreaBar.getWindowVisibleDisplayFrame(virtDisplayFrame);
          rootHeight = textAreaBar.getRootView().getHeight();
          heightDiff = rootHeight - virtDisplayFrame.bottom;
        } else {
          rootHeight = 0;
          heightDiff = 0;
        }
        if (heightDiff > rootHeight * 0.15) {
          isKeyboardVisible = true;
          HalfPriceAndroidClientActivity.getHandler().postDelayed(SMSDetailsView.this.keyboardCheckRunnable, 500L);
          HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        } else {
          isKeyboardVisible = false;
          HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textAreaBar.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
          } else {
            textAreaBar.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
          }
        }
      }
    }
  };
  /**
   * Keeps the send button enabled only for non-blank text, records emoji typed into or removed
   * from the box in pendingEmojis, and caps the compose height at maxHeight once the text passes
   * maxLines lines.
   */
  private final TextWatcher composeTextWatcher = new TextWatcher() {

    @Override
    public void afterTextChanged(final Editable editable) {
      new StringBuilder("afterTextChanged :: ").append(editable.toString());

      if (sendButton != null) {
        // Posted to the button so the decision is made after the edit has been applied. For an
        // invalid recipient, any non-blank text is cleared and the warning dialog shown.
        sendButton.post(new Runnable() {

          @Override
          public void run() {
            if (editable.toString().trim().length() > 0) {
              if (isInvalidRecipient) {
                showInvalidRecipientDialog();
                composeMessage.setText("");
              } else {
                sendButton.setClickable(true);
                sendButton.setEnabled(true);
              }
            } else {
              sendButton.setClickable(false);
              sendButton.setEnabled(false);
            }
          }
        });
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Works on the text as it was before the change, so the button reflects the previous
      // contents until the check posted by afterTextChanged runs.
      if (s.toString().trim().length() > 0) {
        if (isInvalidRecipient) {
          if (after > 0) {
            showInvalidRecipientDialog();
            composeMessage.setText("");
          }
        } else {
          sendButton.setClickable(true);
          sendButton.setEnabled(true);
        }
      } else {
        sendButton.setClickable(false);
        sendButton.setEnabled(false);
      }

      new StringBuilder("beforeTextChanged isFromSend: ").append(isFromSend);
      // A two-char deletion that no click caused may be an emoji: the removed text is looked up in
      // pendingEmojis and its first match removed.
      if (count == 2 && !isFromSend) {
        // Both branches end at start + count, because when the removed text sits at the end,
        // s.length() equals start + count.
        CharSequence removedChar =
            s.subSequence(start, s.length() - count == start ? s.length() : start + count);
        new StringBuilder("removed char : ").append((Object) removedChar);
        if (count == 2
            && (Character.getType(removedChar.charAt(0)) == Character.SURROGATE
            || Character.getType(removedChar.charAt(0)) == Character.OTHER_SYMBOL)
            && pendingEmojis != null && pendingEmojis.size() > 0) {
          int index = pendingEmojis.indexOf(removedChar);
          if (index >= 0) {
            pendingEmojis.remove(index);
          }
        }
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // A two-char insertion whose first char is a surrogate or OTHER_SYMBOL counts as one emoji.
      // Pasting U+1F600, for example, inserts a high surrogate followed by a low surrogate, so the
      // pair is recorded.
      if (count == 2) {
        CharSequence addedChar =
            s.subSequence(start, s.length() - count == start ? s.length() : start + count);
        new StringBuilder("added char :: ").append((Object) addedChar);

        if (Character.getType(addedChar.charAt(0)) == Character.SURROGATE
            || Character.getType(addedChar.charAt(0)) == Character.OTHER_SYMBOL) {
          if (pendingEmojis == null) {
            pendingEmojis = new ArrayList<>();
          }
          pendingEmojis.add(addedChar);
          isFromSend = false;
        }
      }

      new StringBuilder().append(composeMessage.getHeight()).append(" Height");
      new StringBuilder("max height").append(maxHeight);

      // The compose box has no height before its first layout, so the cap applies only after that.
      // With more than maxLines lines the ScrollView is pinned at maxHeight and the text scrolls
      // inside it; otherwise the ScrollView wraps its content.
      if (composeMessage.getHeight() != 0) {
        if (composeMessage.getLineCount() > maxLines) {
          new StringBuilder("Setting the height of composeMessage to ").append(maxHeight);
          composeLayoutParams.height = maxHeight;
        } else {
          composeLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
      }
    }
  };
  /**
   * Runs loadSmsPage on syncThread unless that thread was interrupted before it started.
   */
  Runnable syncRunnable = new Runnable() {
    @Override
    public void run() {
      if (!Thread.interrupted()) {
        loadSmsPage();
      }
    }
  };

  // Returns true when the first message row is fully scrolled into view.
  boolean isFirstItemVisible() {
    return smsThreadDetailsListView.getChildAt(0) != null
        && smsThreadDetailsListView.getChildAt(0).getTop() >= 0;
  }

  // Pins the compose box to maxHeight once it holds more than maxLines lines.
  static void updateComposeLayout(SMSDetailsView view) {
    if (view.composeMessage != null && view.composeMessage.getLayoutParams() != null
        && view.composeMessage.getLineCount() > view.maxLines) {
      view.composeMessage.getLayoutParams().height = view.maxHeight;
      view.composeMessage.requestLayout();
    }
  }

  /**
   * Static accessor for the shared adapter; it returns null before the first onActivityCreated.
   */
  public static ThreadRecyclerAdapter getThreadAdapter() {
    return threadAdapter;
  }

  /**
   * Builds the adapter and layout manager for the message list. Like onCreateView, it does this
   * only on the conversation page.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
      if (savedInstanceState != null) {
        isSendable = savedInstanceState.getBoolean("sendableState");
      }
      // Paging through native messages starts over for each view created.
      latestNativeSmsDate = 0L;
      messagesManager = HalfPriceAndroidClientActivity.getInstance() != null
          ? HalfPriceAndroidClientActivity.getInstance().messagesManager : null;
      contentResolver = HalfPriceAndroidClientActivity.getInstance() != null
          ? HalfPriceAndroidClientActivity.getInstance().getContentResolver() : null;
      messages = new ArrayList<>();
      // A new adapter over an empty list replaces any earlier one in the static field;
      // onMessagesLoaded later supplies the loaded rows.
      threadAdapter = new ThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), messages);
      smsThreadDetailsListView.setHasFixedSize(true);
      // The adapter is still empty here, so no extra views are cached; onMessagesLoaded sets the
      // cache size to the row count.
      smsThreadDetailsListView.setItemViewCacheSize(threadAdapter.getItemCount());
      layoutManager = new SmoothScrollLayoutManager(HalfPriceAndroidClientActivity.getInstance());
      // Change animations are switched off so a row rebound in place is not cross-faded. The
      // instanceof check covers animators that are not a SimpleItemAnimator.
      smsThreadDetailsListView.getItemAnimator().setChangeDuration(0L);

      RecyclerView.ItemAnimator itemAnimator = smsThreadDetailsListView.getItemAnimator();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && itemAnimator instanceof SimpleItemAnimator) {
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
      }

      smsThreadDetailsListView.setLayoutManager(layoutManager);
      smsThreadDetailsListView.setAdapter(threadAdapter);
    }
  }

  /**
   * Inflates and wires the conversation view only when the activity is on page 3; on any other
   * page it returns null.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view;
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
      view = inflater.inflate(2131427526, container, false);
      unbinder = ButterKnife.bind(this, view);
      HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();

      // Each creation starts as a fresh opening: no unread popup, native paging off, and the
      // first-open work in scrollToUnreadPosition still pending.
      hasUnread = false;
      isNewlyOpened = true;
      isNativeLoad = false;
      VoopeeApplication.mmsPhotoFetcher.setPaused(false);
      mainActivity = HalfPriceAndroidClientActivity.getInstance();
      bindActivityViews(mainActivity);
      BitmapUtils.isLoading = false;
      isViewActive = true;
      this.composeMode = 1;

      // Each service keeps a single listener, so the view created last receives message loads and
      // room changes.
      NCEMessagesImpl.getInstance().messageLoaderListener = this;
      NCEMessageServiceImpl.getInstance().roomChangeListener = this;
      NCESpeedChatServiceImpl.getInstance().roomChangeListener = this;

      composeLayoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();

      unreadPopUp.setOnClickListener(this);
      // The toggle's look and the emoticon bar both follow the static isCoolbarShown, so the
      // user's choice carries over between conversations.
      if (HalfPriceAndroidClientActivity.isCoolbarShown) {
        mCoolbarToggle.setBackgroundResource(2131232312);
      }
      mCoolbarToggle.setOnClickListener(this);
      layoutLoadMore.bringToFront();

      buttonLoadMore.setOnClickListener(this);
      fabScrollUp.setOnClickListener(this);

      // From API 21 the button is tinted with the theme colour through a tint list; older versions
      // set that colour as the background instead.
      if (fabScrollUp != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          fabScrollUp.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
              Common.getThemeColorRes())));
        } else {
          fabScrollUp.setBackgroundColor(getResources().getColor(Common.getThemeColorRes()));
        }
      }

      // Layout change listeners exist only from API 11, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        smsThreadDetailsListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
              int oldRight, int oldBottom) {
            // Keep the latest message in view when the keyboard shrinks the list
            if (bottom < oldBottom && threadAdapter != null && threadAdapter.getItemCount() > 0) {
              smsThreadDetailsListView.post(new Runnable() {
                @Override
                public void run() {
                  if (threadAdapter != null) {
                    smsThreadDetailsListView.scrollToPosition(threadAdapter.getItemCount() - 1);
                  }
                }
              });
            }
          }
        });
      }

      // The scroll-down button hides at the bottom of the list and shows elsewhere unless a page
      // is loading. The load-more bar appears at the top only when the list holds at least one
      // full page of 30 rows and more may remain (isNativeLoad false); with 29 rows it stays
      // hidden. Other scrolls hide it unless Load more was just tapped.
      smsThreadDetailsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          if (isLastItemVisible()) {
            fabScrollUp.hide();
          } else if (!isLoadingMore) {
            fabScrollUp.show();
          }
          if (isFirstItemVisible() && !isNativeLoad && threadAdapter != null
              && threadAdapter.getItemCount() >= 30) {
            layoutLoadMore.setVisibility(View.VISIBLE);
          } else if (!isLoadMorePressed) {
            layoutLoadMore.setVisibility(View.GONE);
          }
        }
      });
      // Pairs with needsScrollFix: the first layout after a scroll that found no rows moves to the
      // last row.
      smsThreadDetailsListView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              if (needsScrollFix && threadAdapter != null && threadAdapter.getItemCount() > 0) {
                needsScrollFix = false;
                smsThreadDetailsListView.scrollToPosition(threadAdapter.getItemCount() - 1);
              }
            }
          });

      // 120 and 160 are DisplayMetrics DENSITY_LOW and DENSITY_MEDIUM. On those densities the
      // compose box grows to 4 lines before it stops; on every other density it grows to 6.
      int densityDpi = HalfPriceAndroidClientActivity.getInstance().getResources().getDisplayMetrics().densityDpi;
      if (densityDpi != 120 && densityDpi != 160) {
        maxLines = 6;
      } else {
        maxLines = 4;
      }

      // Recomputes the height cap before every draw so it follows any change in line height; it
      // always lets the draw proceed.
      composeMessage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          if (composeMessage.getHeight() != 0) {
            maxHeight = (composeMessage.getLineHeight() * maxLines) + reservedHeight;
          }
          return true;
        }
      });
      composeMessage.addTextChangedListener(composeTextWatcher);
      composeMessage.setOnClickListener(this);
      composeMessage.setOnFocusChangeListener(this);
      sendButton.setOnClickListener(this);
      emoticonTouchListener = new EmoticonTouchListener(this);

      // replyDialog and confirmDialog share one layout and are 268 dp wide. confirmDialog's
      // dismiss button reopens replyDialog, and its confirm button sends the pending message.
      replyDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
      replyDialog.setContentView(2131427390);
      int width = Utils.dpToPx(268);
      replyDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The window pans rather than resizes when the keyboard opens.
      replyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      dialogPositiveButton = (Button) replyDialog.findViewById(2131296590);
      dialogNegativeButton = (Button) replyDialog.findViewById(2131296523);
      // The reply dialog shows only its positive button, and that button just closes it.
      dialogNegativeButton.setVisibility(View.GONE);
      dialogTitle = (TextView) replyDialog.findViewById(2131298256);
      dialogTitle.setText(StringUtils.getString(2131624690));

      dialogPositiveButton.setOnClickListener(this);
      dialogNegativeButton.setOnClickListener(this);

      confirmDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
      confirmDialog.setContentView(2131427390);
      confirmDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      confirmDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      confirmButton = (Button) confirmDialog.findViewById(2131296590);
      dismissButton = (Button) confirmDialog.findViewById(2131296523);

      confirmButton.setText(StringUtils.getString(2131625565));
      dismissButton.setText(StringUtils.getString(2131624837));

      confirmButton.setOnClickListener(this);
      dismissButton.setOnClickListener(this);

      if (HalfPriceAndroidClientActivity.isCoolbarShown) {
        emoticonBar.setVisibility(View.VISIBLE);
      } else {
        emoticonBar.setVisibility(View.GONE);
      }

      updateStickerBadge();

      gallery.setOnClickListener(this);
      micBtn.setOnClickListener(this);
      camera.setOnClickListener(this);
      stickerBarIcon.setOnClickListener(this);

      // Reuses the activity's coolbar dialog when one exists; otherwise it creates one and stores
      // it on the activity for later openings. If creation throws, null is stored and
      // ensureCoolBarDialog tries again later.
      coolBarDialog = HalfPriceAndroidClientActivity.getInstance().coolBarDialogRight;

      if (coolBarDialog == null) {
        try {
          coolBarDialog = CoolBarDialog.newInstance();
          Bundle bundle = new Bundle();
          bundle.putString("type", StringUtils.getString(2131625232));
          coolBarDialog.setArguments(bundle);
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        HalfPriceAndroidClientActivity.getInstance().coolBarDialogRight = coolBarDialog;
      }

      loadRecentEmoticons();

      emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
          // Insert the tapped emoticon at the cursor position
          if (itemView instanceof TextView && composeMessage != null) {
            CharSequence emoticon = ((TextView) itemView).getText();
            if (!TextUtils.isEmpty(emoticon)) {
              composeMessage.getText().insert(Math.max(composeMessage.getSelectionStart(), 0), emoticon);
            }
          }
        }
      });

      // When a SipManager exists, the SMS service is given the running SIP service instance.
      if (SipManager.getInstance() != null) {
        NCESMSServiceImpl.getInstance().halfPriceService = SipManager.getInstance().getHalfPriceService();
      }

      // Registers for preference changes so the rows rebind; onDestroy removes the listener.
      Prefs.addListener(this);

      boolean isDebugEnabled = HalfPriceAndroidClientActivity.getInstance().getApplicationContext()
          .getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE)
          .getBoolean("isDebugEnabled", false);

      // Outside groups, and unless the debug preference is on, an address containing the user's
      // own number makes the recipient invalid. The value is computed once per creation.
      isInvalidRecipient = TextUtils.isEmpty(getCurrentGroupId()) && !isDebugEnabled
          && getCurrentAddress().contains(Common.getInstance().getMyNumber());

      // Captures the compose box's resting height the first time it is laid out with a non-zero
      // height.
      composeMessage.setOnLayoutListener(new OptimizedEditText.OnLayoutListener() {
        @Override
        public void onLayout() {
          if (defaultComposeHeight == 0 && composeMessage.getHeight() != 0) {
            defaultComposeHeight = composeMessage.getHeight();
          }
        }
      });

      fabManager = new FabButtonManager();
      toolbarManager = new ToolbarManager();
      contactDetailsManager = new ContactDetailsManager();

      fabManager.hideFabNow();
    } else {
      view = null;
    }

    return view;
  }

  /**
   * Tears the conversation down. It stops keyboard checks and playback, marks the thread read when
   * needed, releases loaders and observers, clears lists and listeners, and removes the fragment
   * the messages manager holds if that fragment is still added.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);

    if (threadAdapter != null && !threadAdapter.isDownloading) {
      threadAdapter.stopPlayback();
    }
    activeThreadId = -1;
    isRoomChanging = false;
    isNativeLoad = false;
    isNewlyOpened = true;
    // Marks the thread read if this view saw unread messages and the group screen is not being
    // opened, or if the store still counts unread ones. The database update runs on its own
    // thread.
    if (hasUnread && !goToGroupDetails
        || NCEMessageServiceImpl.getInstance().countUnreadMessages(getCurrentAddress(), getCurrentGroupId()) > 0) {
      if (unreadPopUp != null) {
        unreadPopUp.setVisibility(View.GONE);
      }

      new Thread(new Runnable() {
        @Override
        public void run() {
          NCEMessageServiceImpl.getInstance().markAsRead(getCurrentAddress(), getCurrentGroupId(), "");
        }
      }).start();
    }

    HalfPriceService.statusText = "";
    // Interrupts the loader thread if it is still running and drops the reference.
    if (loaderThread != null && loaderThread.isAlive()) {
      loaderThread.interrupt();
      loaderThread = null;
    }

    try {
      if (matrixCursor != null) {
        matrixCursor.unregisterContentObserver(contentObserver);
        matrixCursor = null;
        contentObserver = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    HalfPriceAndroidClientActivity.getInstance().getSupportLoaderManager().destroyLoader(0);

    // Resets the adapter's static enabled flag from the current messaging setting.
    ThreadRecyclerAdapter.enabled = NceAppSettings.Messaging.isEnabled();

    Prefs.removeListener(this);

    hasCreatedDraft = false;

    if (HalfPriceAndroidClientActivity.getInstance().peopleManager != null) {
      new StringBuilder("people state::").append(HalfPriceAndroidClientActivity.getInstance().peopleManager.state);
    }

    // The clearing below runs under this instance's lock, the same lock that saveDraft and
    // loadRecentEmoticons take.
    synchronized (this) {
      isLoadingMore = false;
      isKeyboardVisible = false;
      isSending = false;

      // The activity's current address is cleared only for one-to-one threads.
      if (messageThread != null && !messageThread.isGroup) {
        HalfPriceAndroidClientActivity.getInstance().currentAddress = null;
      }

      if (emoticonAdapter != null && emoticonAdapter.cachedLabels != null) {
        emoticonAdapter.cachedLabels.clear();
        emoticonAdapter.cachedLabels = null;
      }
      emoticonAdapter = null;

      isViewActive = false;

      if (composeMessage != null) {
        // The watcher is detached before anything else touches the box, so later text changes no
        // longer reach this view. The box and the send button are left enabled.
        composeMessage.removeTextChangedListener(composeTextWatcher);
        composeMessage.setEnabled(true);

        sendButton.setEnabled(true);

        if (contactModels != null) {
          contactModels.clear();
        }

        if (smsThreadDetailsListView.getAdapter() != null) {
          threadAdapter.items.clear();
        }

        // Detaching the layout manager and adapter lets the list release its row views.
        smsThreadDetailsListView.setLayoutManager(null);
        smsThreadDetailsListView.setAdapter(null);

        if (selectedContacts != null) {
          selectedContacts.clear();
        }

        // Removes the fragment the messages manager holds as smsDetailsView, if it is still added
        // and the activity is not finishing. A commit after state save throws
        // IllegalStateException, which is caught, and the fragment then stays.
        if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()
            && messagesManager != null
            && messagesManager.smsDetailsView.isAdded()) {

          FragmentTransaction trans =
              HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager()
                  .beginTransaction();
          trans.remove(messagesManager.smsDetailsView);
          try {
            trans.commit();
          } catch (IllegalStateException e) {
            e.printStackTrace();
          }
        }

        if (stickerBarIcon != null && coolBarDialog != null) {
          coolBarDialog.dismiss();
        }
      }
    }

    viewState = 0;
    isInSelectionMode = false;

    // The proximity sensor listener stays registered while the call screen is active.
    if (!CallScreenActivity.isActive) {
      SipManager.getInstance().getHalfPriceService().unregisterSensorListener();
    }
  }

  /**
   * Saves the draft, marks the thread active, hides the bottom bar when the fragment is leaving
   * for good, and stops any voice recording or playback in progress.
   */
  @Override
  public void onPause() {
    super.onPause();

    HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);
    new StringBuilder("isRemoving::").append(isRemoving());
    new StringBuilder("isDetached::").append(isDetached());

    viewState = 1;

    SmsMmsUtils.markThreadActive(StringUtils.normalizeNumber(getCurrentAddress()));
    // The draft is skipped only when the fragment is being removed, the activity is off page 3,
    // and the people manager is not in state 2.
    if (!isRemoving() || HalfPriceAndroidClientActivity.getInstance().currentPage == 3
        || HalfPriceAndroidClientActivity.getInstance().peopleManager != null
        && HalfPriceAndroidClientActivity.getInstance().peopleManager.state == 2) {
      saveDraft();
    }

    if (isRemoving()) {
      bottomBar.setVisibility(View.GONE);
    }

    if (audioDialog != null && audioDialog.isShowing2()) {
      audioDialog.stopPlayback();
      audioDialog.releasePlayer();
      // A recording in progress is discarded: deleted if a file exists, otherwise finished without
      // keeping it.
      if (MMSAudioDialog.recording) {
        if (audioDialog.hasRecording) {
          audioDialog.deleteRecording();
        } else {
          audioDialog.finishRecording(false);
        }
      }
      if (!audioDialog.isSent) {
        boolean callActive = CallScreenActivity.isActive;
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Voice playback stops when the view stops, except while a download is running or rows are
    // multi-selected.
    if (threadAdapter != null && !threadAdapter.isDownloading && !threadAdapter.multiSelect) {
      threadAdapter.stopPlayback();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume refreshes the header and compose area and may rejoin the group room.
    refreshThreadView(true);

    // The menu icons are refreshed 250 ms later, so the toolbar menu exists by the time selection
    // mode is resumed.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isInSelectionMode) {
          allSelected = ToolbarManager.allSelected;
          updateMenuIcons();
        }
      }
    }, 250L);
  }

  /**
   * When page 3 shows an open thread, reapplies the conversation layout on the activity: bottom
   * bar, hidden FAB, home-up, hidden main views and toolbar. With refresh true, a numeric group in
   * speed-send mode 0 that is not a fresh opening rejoins its room.
   */
  public final void refreshThreadView(boolean refresh) {
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && SmsMmsUtils.isThreadOpen()) {
      if (bottomBar == null) {
        bottomBar = HalfPriceAndroidClientActivity.getInstance().bottomBar;
      }

      if (bottomBar != null) {
        bottomBar.setVisibility(View.VISIBLE);
      }
      // fabManager is null when onCreateView did not build the view.
      if (fabManager == null) {
        fabManager = new FabButtonManager();
      }
      if (fabManager != null) {
        fabManager.hideFabNow();
      }
      HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
      HalfPriceAndroidClientActivity.getInstance().hideMainViews();
      HalfPriceAndroidClientActivity.getInstance().refreshToolbar();
      HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();

      new StringBuilder().append(viewState);
      new StringBuilder("isRemoving::").append(isRemoving());
      new StringBuilder("isDetached::").append(isDetached());

      if (refresh && messageThread != null && !TextUtils.isEmpty(messageThread.groupId)
          && messageThread.isSpeedSend == 0 && messageThread.groupId.matches("\\d+") && !isNewlyOpened) {
        NCESpeedChatServiceImpl.getInstance();
        NCESpeedChatServiceImpl.rejoinRoom(messageThread.groupId);
      }
      // viewState 0 means the view was destroyed, so the text is cleared unless a draft save is
      // running. viewState 1 means it was paused, so restoreComposeState brings back the compose
      // box.
      if (viewState == 0) {
        if (!isDraftSaving) {
          composeMessage.setText("");
        }
        composeMessage.setVisibility(View.VISIBLE);
      } else if (viewState == 1) {
        restoreComposeState();
      }

      if (mmsPreviewFragment == null && !HalfPriceAndroidClientActivity.getInstance().isAnchored) {
        HalfPriceAndroidClientActivity.getInstance().refreshToolbar();
      }

      new StringBuilder("hasUnread::").append(hasUnread);
    }
  }

  /**
   * Sets the support Fragment's private mChildFragmentManager to null through reflection, so the
   * next attach builds a new child manager. If the field is absent from the support library in
   * use, the reflection error is rethrown as a RuntimeException.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    try {
      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");

      childFragmentManager.setAccessible(true);
      childFragmentManager.set(this, null);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The header and bottom bar belong to the activity and are shared by every screen. This view
   * keeps references to them and handles bottom bar clicks in onClick.
   */
  private void bindActivityViews(HalfPriceAndroidClientActivity mainActivity) {
    titleView = mainActivity.titleText;
    recipientsView = mainActivity.subtitleText;
    avatarView = mainActivity.avatarImage;
    muteIcon = mainActivity.closeImage;
    headerAvatarView = mainActivity.backgroundImage;
    bottomBar = mainActivity.bottomBar;
    bottomBar.setOnClickListener(this);
  }

  /**
   * Single click handler for every button and dialog button this fragment registers.
   */
  @Override
  public void onClick(View view) {
    isFromSend = true;

    // mis-clicking prevention, using threshold of 1000 ms
    if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L || view == sendButton) {
      if (view != mCoolbarToggle && view != sendButton) {
        lastClickTime = SystemClock.elapsedRealtime();
      }

      if (view == sendButton) {
        composeText = composeMessage.getText().toString();

        // Text made only of spaces passes this check; sendSmsMessage later trims it to an empty
        // string.
        if (!TextUtils.isEmpty(composeText)) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              SmsMmsUtils.playMessageSentSound();
            }
          }).start();

          String address = getCurrentAddress();
          // Sends at once when the group id holds no letters or, without a group, when the address
          // is a single number with no ';'. Group ids containing letters, and multi-number
          // addresses without a group, take the speed-chat route below.
          if (messageThread != null && messageThread.groupId != null
              ? !messageThread.groupId.matches(".*[a-zA-Z]+.*") : !address.contains(";")) {
            sendComposedMessage(null, messageThread != null ? messageThread.groupId : null, false);
          } else {
            // The draft is dropped before the room work begins, so it does not come back when the
            // view is reopened.
            draftMessage = null;

            NCEMessageServiceImpl.getInstance()
                .deleteDraft(address, messageThread != null ? messageThread.groupId : null);

            // A disconnected speed-chat thread only reconnects here; the typed text stays in
            // composeText and in the box.
            if (messageThread != null && messageThread.isSpeedSend == 0 && messageThread.connectionState == 0) {
              startSpeedChatSend();
            } else if (messageThread != null && messageThread.isSpeedSend == 0) {
              // Creates a room named from the address, with ';' turned into '_' and '+' removed,
              // so "+111;+222" becomes "111_222". When the room id arrives, the UI thread closes
              // the progress dialog and sends composeText into that room with isUpgradeNeeded set.
              if (!isSpeedChatRequested) {
                isSpeedChatRequested = true;
                progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                    StringUtils.getString(2131624750), true, false);
                progressDialog.setCancelable(false);
                NCESpeedChatServiceImpl.getInstance().isCreatingRoom = true;
                String name = getCurrentAddress().replaceAll(";", "_").replaceAll("\\+", "");
                NCESpeedChatServiceImpl.getInstance();
                NCESpeedChatServiceImpl.createRoom(name, new NCESpeedChatServiceImpl.RoomCreateCallback() {
                  @Override
                  public void onRoomCreated(final String roomId) {
                    NCESpeedChatServiceImpl.getInstance().isCreatingRoom = false;
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        dismissSendProgress();
                        if (!TextUtils.isEmpty(composeText)) {
                          sendComposedMessage(null, roomId, true);
                        }
                      }
                    });
                  }
                });

                // If the room does not arrive within 30 seconds, the dialog closes and a failure
                // message shows. dismissSendProgress cancels this timer on success.
                sendTimer = new CountDownTimer(30000L, 1000L) {
                  @Override
                  public final void onFinish() {
                    dismissSendProgress();
                    SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624121));
                  }

                  @Override
                  public final void onTick(long millisUntilFinished) {
                    new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
                  }
                };
                sendTimer.start();
              }
            } else {
              sendComposedMessage(null, messageThread != null ? messageThread.groupId : null, false);
            }
          }
        }
      } else if (view == gallery) {
        // Without storage read permission, the permission request (code 888) is made and nothing
        // opens; the user taps again after granting it.
        if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
            "android.permission.READ_EXTERNAL_STORAGE")) {
          if (isSendable && !isInvalidRecipient) {
            HomeScreenMediaChooser.selectedBucket = null;
            openMediaChooser();
          } else if (isInvalidRecipient) {
            showInvalidRecipientDialog();
          } else {
            SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
          }
        } else {
          PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(),
              "android.permission.READ_EXTERNAL_STORAGE", StringUtils.getString(2131625109), 888, 0,
              PermissionUtils.permissionListener);
        }
      } else if (view == stickerBarIcon) {
        if (isSendable && !isInvalidRecipient) {
          // Stickers open only when the emoticon touch listener is active, the activity's flagG is
          // set, and the recipient screen is either not in state 8, has its contact panel hidden,
          // or accepts its addresses.
          if (emoticonTouchListener.active && HalfPriceAndroidClientActivity.flagG
              && (HalfPriceAndroidClientActivity.getInstance().messagesManager.state != 8
              || !HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()
              || HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.updateAddresses(true))) {
            if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
              showStickers();
            } else {
              ((InputMethodManager) HalfPriceAndroidClientActivity.getInstance()
                  .getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
              // The timer waits until the activity reports the keyboard gone, then shows the
              // stickers on the UI thread.
              stickerTimer = new Timer();
              stickerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                    if (stickerTimer != null) {
                      stickerTimer.cancel();
                      stickerTimer = null;
                    }
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        showStickers();
                      }
                    });
                  }
                }
              }, 0L, 5L);
            }
          }
        } else if (isInvalidRecipient) {
          showInvalidRecipientDialog();
        } else {
          SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
        }
      } else if (view == camera) {
        viewState = 1;
        Common.getInstance();
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        // Photo and video need a numeric single address that differs from a fixed resource string
        // with '+' removed and does not contain "voopee". The sheet's first item opens the camera;
        // any other item opens the video recorder.
        if (!getCurrentAddress().equals(VoopeeApplication.getAppContext().getString(2131624675).replace("+", ""))
            && !getCurrentAddress().toLowerCase().contains("voopee")
            && numericPattern.matcher(Utils.stripFormatting(getCurrentAddress())).matches() && !isInvalidRecipient) {
          BottomSheet.Builder builder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
          builder.title(StringUtils.getString(2131624106) + " ");
          BottomSheet.Builder sheetBuilder = builder.sheet(2131492935);
          sheetBuilder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              if (which == 0) {
                openCamera();
              } else {
                showVideoRecorder();
              }
            }
          });
          sheetBuilder.show();
        } else if (isInvalidRecipient) {
          showInvalidRecipientDialog();
        } else if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
            }
          });
        }
      } else if (view == dialogPositiveButton) {
        replyDialog.dismiss();
      } else if (view == dialogNegativeButton) {
        replyDialog.dismiss();
      } else if (view == dismissButton) {
        // Declining the confirmation reopens the reply dialog under a different title.
        confirmDialog.dismiss();
        dialogTitle.setText(StringUtils.getString(2131624610));
        replyDialog.show();
      } else if (view == confirmButton) {
        confirmDialog.dismiss();
        // Sends the held text and attachment to the address that setGroupContacts stored as
        // recipientsView's tag, with timer "0", then clears both.
        sendMessageWithRoom(pendingMessageText, (String) recipientsView.getTag(), false, pendingAttachmentPath,
            "0", "", "", null, messageThread != null ? messageThread.groupId : null, "");
        pendingMessageText = "";
        pendingAttachmentPath = "";
      } else if (view == micBtn) {
        Common.getInstance();
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        // Without the audio permissions, the permission request (code 333) is made and nothing
        // opens.
        if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(),
            PermissionUtils.AUDIO_PERMISSIONS)) {
          openAudioRecorder();
        } else {
          PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(),
              StringUtils.getString(2131625104), 333, 333, PermissionUtils.permissionListener,
              PermissionUtils.AUDIO_PERMISSIONS);
        }
      } else if (view != composeMessage) {
        // Taps on the compose box itself skip everything below. The unread popup clears the
        // thread's unread count and scrolls to the unread position.
        if (view == unreadPopUp) {
          if (messageThread != null && messageThread.unreadCount > 0) {
            messageThread.unreadCount = 0;
          }
          scrollToUnreadPosition(true);
        } else if (view == buttonLoadMore) {
          // Remembers the first visible row and its offset so onMessagesLoaded can keep that row
          // in place after older rows are added above it.
          isLoadMorePressed = true;

          buttonLoadMore.setText(StringUtils.getString(2131624700));
          progressLoadMore.setVisibility(View.VISIBLE);

          LinearLayoutManager layoutManager = (LinearLayoutManager) smsThreadDetailsListView.getLayoutManager();
          if (layoutManager != null) {
            lastPosition = layoutManager.findFirstVisibleItemPosition();
            View startView = layoutManager.findViewByPosition(lastPosition);
            lastOffset = startView != null ? startView.getTop() : 0;
          }

          // Threads without native history reload the next local page on a new thread; threads
          // with native history sync older native messages through loadMoreMessages.
          if (messageThread != null ? messageThread.nativeThreadId <= 0 : !hasLocalThreads) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                loadSmsPage();
              }
            }).start();
          } else {
            isLoadingMore = true;
            loadMoreMessages();
          }
        } else if (view == mCoolbarToggle) {
          // Flips the emoticon bar and stores the choice in the static isCoolbarShown for later
          // openings.
          if (emoticonBar.getVisibility() == View.VISIBLE) {
            mCoolbarToggle.setPressed(false);
            mCoolbarToggle.setBackgroundResource(2131232313);
            emoticonBar.setVisibility(View.GONE);
            HalfPriceAndroidClientActivity.isCoolbarShown = false;
          } else {
            mCoolbarToggle.setBackgroundResource(2131232312);
            emoticonBar.setVisibility(View.VISIBLE);
            fabScrollUp.hide();
            HalfPriceAndroidClientActivity.isCoolbarShown = true;
          }
        } else if (view == bottomBar) {
          // Acts only when the list has rows. For a group it opens the group screen (state 10)
          // with the members and name; for a one-to-one thread it stores the address and starts a
          // new message through the activity.
          if (messagesManager.smsDetailsView.smsThreadDetailsListView.getChildCount() > 0) {
            if (messageThread != null && messageThread.isGroup) {
              messagesManager.state = 10;
              groupDetailsShown = true;
              isSpeedChatPending = true;
              if (messagesManager != null && messagesManager.smsDetailsView != null) {
                SMSDetailsView detailsView = messagesManager.smsDetailsView;
                String[] messageRecipients = detailsView.getRecipientAddresses();
                String address = detailsView.getCurrentAddress2();
                boolean isSpeedChat = detailsView.messageThread != null
                    && detailsView.messageThread.isSpeedSend == 0;
                long muteDuration = detailsView.messageThread != null ? detailsView.messageThread.muteDuration : 0L;
                if (detailsView.smsThreadDetailsListView.getChildCount() > 0) {
                  if (detailsView.messageThread != null && detailsView.messageThread.groupName != null) {
                    // Index 1 of the group info is passed as the group name.
                    String[] groupInfo = SmsMmsUtils.getGroupInfo(detailsView.messageThread.groupId);
                    messagesManager.showNewGroup(messageRecipients, groupInfo[1], address, isSpeedChat, muteDuration);
                    HalfPriceAndroidClientActivity.getInstance().overridePendingTransition(0, 0);
                  } else if (messageRecipients != null && messageRecipients.length != 0) {
                    messagesManager.showNewGroup(messageRecipients, "", address, isSpeedChat, muteDuration);
                    HalfPriceAndroidClientActivity.getInstance().overridePendingTransition(0, 0);
                  } else {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                        StringUtils.getString(2131624355));
                  }
                }
              }
            } else {
              storePendingAddress();
              HalfPriceAndroidClientActivity.getInstance().sendMessage();
            }
          }
        } else if (view == fabScrollUp && smsThreadDetailsListView != null) {
          smsThreadDetailsListView.post(new Runnable() {
            @Override
            public void run() {
              if (threadAdapter != null) {
                smsThreadDetailsListView.scrollToPosition(threadAdapter.getItemCount() - 1);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Writes into the instance the messages manager holds, which need not be this one.
   */
  public final void storePendingAddress() {
    if (getCurrentAddress() != null) {
      HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.pendingAddress = getCurrentAddress();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Checking the box turns the messaging setting off; unchecking it turns the setting on.
    if (checkBox.isChecked()) {
      NceAppSettings.Messaging.setEnabled(HalfPriceAndroidClientActivity.getInstance().getApplicationContext(), false);
    } else {
      NceAppSettings.Messaging.setEnabled(HalfPriceAndroidClientActivity.getInstance().getApplicationContext(), true);
    }
    HalfPriceAndroidClientActivity.getInstance().hideMainViews();
  }

  /**
   * Applies a room update to the open group only when the room id equals its group id.
   * Participants are separated by '_', so "a_b" becomes the address "a;b" before it is normalized.
   * Care rooms are marked disabled, and with isUpdate set the view refreshes only while the thread
   * is open.
   */
  @Override
  public final void onRoomChanged(Room room, boolean isNameChanged, boolean isStatusChanged, boolean isUpdate) {
    if (messageThread != null) {
      String address = SmsMmsUtils.normalizeAddressList(room.participants.replace("_", ";"));
      String id = room.id;
      String roomName = room.name;
      CharSequence name = roomName;
      String status = room.status;
      String roomType = room.roomType;
      String admin = room.admin;
      new StringBuilder("onRoomChangedListener from insertRoomEvent getCurrentGroupId():: ").append(getCurrentGroupId());
      if (id.equals(getCurrentGroupId())) {
        if (SmsMmsUtils.isCareRoom(room.participants)) {
          messageThread.isDisabled = 1;
        } else {
          messageThread.isDisabled = 0;
        }
        messageThread.address = address;
        messageThread.groupId = id;
        // A mute duration above 1 schedules the unmute check. The value must parse as a long, or
        // this line throws NumberFormatException.
        if (!TextUtils.isEmpty(room.muteDuration)) {
          messageThread.muteDuration = Long.valueOf(room.muteDuration);
          if (Long.valueOf(room.muteDuration) > 1L) {
            NCETimers.getInstance().scheduleUnmuteCheck(false);
          }
          new StringBuilder(" mutethread muteTimer:: ").append(Long.valueOf(room.muteDuration));
        }

        // A room name goes through parseEmoticons once; the result is cached in groupNameCache
        // under the raw name and reused on later updates.
        if (!TextUtils.isEmpty(name)) {
          if (MessagesCache.getInstance().groupNameCache != null
              && MessagesCache.getInstance().groupNameCache.get(roomName) != null) {
            name = MessagesCache.getInstance().groupNameCache.get(roomName);
          } else {
            name = parseEmoticons(roomName);
          }
        }

        if (isNameChanged) {
          messageThread.groupName = name;
        }

        if (isStatusChanged) {
          messageThread.status = status;
        }

        // roomType, when present, must parse as an int.
        if (!TextUtils.isEmpty(roomType)) {
          messageThread.roomType = Integer.valueOf(roomType);
        }
        messageThread.connectionState = 1;
        messageThread.admin = admin;

        ContactsDataAccess.getInstance();
        contactMappings = ContactsDataAccess.getContactMappings(address);

        if (!isUpdate || SmsMmsUtils.isThreadOpen()) {
          updateGroupThread(id, name, address, false, status);

          // For a disabled room with an empty compose box, the keyboard closes and the can't-reply
          // bar replaces the text area. If text is typed, a non-cancellable dialog explains the
          // situation, and its button leaves the conversation through the back action.
          if (messageThread.isDisabled == 1) {
            if (TextUtils.isEmpty(composeMessage.getText())) {
              Common.getInstance();
              Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
              llCantReply.setVisibility(View.VISIBLE);
              textAreaBar.setVisibility(View.GONE);
            } else if (cantReplyDialog != null && !cantReplyDialog.isShowing()) {
              cantReplyDialog.setCancelable(false);
              cantReplyDialog.setContentView(2131427706);
              ((TextView) cantReplyDialog.findViewById(2131298256)).setText(StringUtils.getString(2131624702));
              TextView tvDialogText = (TextView) cantReplyDialog.findViewById(2131298247);
              tvDialogText.setText(StringUtils.getString(2131624608));
              cantReplyDialog.findViewById(2131297608).setVisibility(View.GONE);
              tvDialogText.setVisibility(View.VISIBLE);

              View.OnClickListener onInvalidDialogPositiveClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  cantReplyDialog.dismiss();
                  Common.getInstance();
                  Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                  if (getActivity() != null) {
                    getActivity().onBackPressed();
                  }
                }
              };
              cantReplyDialog.findViewById(2131296590).setOnClickListener(onInvalidDialogPositiveClickListener);
              cantReplyDialog.findViewById(2131296523).setVisibility(View.GONE);
              cantReplyDialog.show();
            }
          } else {
            llCantReply.setVisibility(View.GONE);
            textAreaBar.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Handles room results from the speed-chat service, and always closes the progress dialog first.
   * An upgrade whose code is neither 200 nor 404 only shows an error, and room.code must parse as
   * an int. Otherwise the room is applied when its id is the open group's or when the action is an
   * upgrade.
   */
  @Override
  public final void onRoomChanged(Room room) {
    dismissSendProgress();
    if (room.action.equalsIgnoreCase("upgrade") && Integer.valueOf(room.code).intValue() != 200
        && Integer.valueOf(room.code).intValue() != 404) {
      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624711));
        }
      });
    } else if (messageThread != null) {
      String address = SmsMmsUtils.normalizeAddressList(room.participants.replace("_", ";"));
      String id = room.id;
      String roomName = room.name;
      CharSequence name = roomName;
      String status = room.status;
      String roomType = room.roomType;
      String admin = room.admin;
      String code = room.code;

      new StringBuilder("getCurrentGroupId():: ").append(getCurrentGroupId());
      if (id.equals(getCurrentGroupId()) || room.action.equalsIgnoreCase("upgrade")) {
        // A 404 on a group id containing letters falls back to speed-send mode 1 and keeps the
        // current group id: code "404" with id "ab12" leaves the id as "ab12". Any other code sets
        // mode 0 and takes the room's id.
        if (code.equals("404") && getCurrentGroupId().matches(".*[a-zA-Z]+.*")) {
          messageThread.isSpeedSend = 1;
        } else {
          messageThread.isSpeedSend = 0;
        }

        if (SmsMmsUtils.isCareRoom(room.participants)) {
          messageThread.isDisabled = 1;
        } else {
          messageThread.isDisabled = 0;
        }
        messageThread.address = address;
        if (!code.equals("404")) {
          messageThread.groupId = id;
        } else {
          messageThread.groupId = getCurrentGroupId();
        }

        if (!TextUtils.isEmpty(name)) {
          if (MessagesCache.getInstance().groupNameCache != null
              && MessagesCache.getInstance().groupNameCache.get(roomName) != null) {
            name = MessagesCache.getInstance().groupNameCache.get(roomName);
          } else {
            name = parseEmoticons(roomName);
          }
        }
        messageThread.groupName = name;
        messageThread.status = status;
        if (!TextUtils.isEmpty(room.muteDuration)) {
          messageThread.muteDuration = Long.valueOf(room.muteDuration);
          if (Long.valueOf(room.muteDuration) > 1L) {
            NCETimers.getInstance().scheduleUnmuteCheck(false);
          }
          new StringBuilder(" mutethread muteTimer:: ").append(Long.valueOf(room.muteDuration));
        }
        if (!TextUtils.isEmpty(roomType)) {
          messageThread.roomType = Integer.valueOf(roomType);
        }
        messageThread.connectionState = 1;
        // The admin keeps its old value when the room reports none.
        if (!TextUtils.isEmpty(admin)) {
          messageThread.admin = admin;
        }
        // The room is now joined, so no rejoin is pending.
        messageThread.rejoinPending = 0;

        ContactsDataAccess.getInstance();
        contactMappings = ContactsDataAccess.getContactMappings(address);

        if (SmsMmsUtils.isThreadOpen()) {
          updateGroupThread(code.equals("404") ? getCurrentGroupId() : id, name, address, false, status);
        }
      }
    }
  }

  /**
   * Sends an attachment chosen in the preview; a disabled thread only shows a dialog. A single
   * number without a group must be sendable or valid and uses MMSPreviewFragment.mmsTime as its
   * timer. A non-numeric address equal to a fixed resource string is refused, and everything else
   * is sent with timer "0".
   */
  public final void sendMmsMessage(String text, boolean hasSubject, String path, String videoPath) {
    // The next page loaded runs scrollToUnreadPosition again.
    isFirstLoad = true;
    if (messageThread != null && messageThread.isDisabled == 1) {
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                .setDialogType(100);
            GenericMaterialDialog.title = "";
            dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
            dialog.negativeText = "";
            dialog.setMessage(StringUtils.getString(2131624125)).show();
          }
        });
      }
    } else {
      String address2Check = getCurrentAddress();
      new StringBuilder("getCurrentAddress()::").append(address2Check).append(" messageThread.getIsSpeedSend()::")
          .append(messageThread != null ? (Object) Integer.valueOf(messageThread.isSpeedSend) : "null messageThread");
      if (TextUtils.isEmpty(getCurrentGroupId()) && (messageThread == null || messageThread.groupId == null)
          && !address2Check.contains(";")) {
        if (!isSendable && !isValidRecipient()) {
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                    StringUtils.getString(2131624521));
              }
            });
          }
        } else {
          sendMessageWithRoom(text, address2Check, hasSubject, path, MMSPreviewFragment.mmsTime, videoPath, "", null,
              messageThread != null ? messageThread.groupId : null, "");
        }
      } else if (!numericPattern.matcher(Utils.stripFormatting(address2Check)).matches()
          && (address2Check == null || address2Check.equals(VoopeeApplication.getAppContext()
          .getString(2131624675).replace("+", "")))) {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                  StringUtils.getString(2131624521));
            }
          });
        }
      } else {
        sendMessageWithRoom(text, address2Check, hasSubject, path, "0", videoPath, "", null,
            messageThread != null ? messageThread.groupId : null, "");
      }
    }
  }

  /**
   * Sends without a room or group id, as an event that is neither a room event nor an upgrade.
   */
  public final void sendMessageWithDefaults(String text, String address, boolean hasSubject, String path,
      String timer, String videoPath, String extra, boolean setReceivedOrSent, String subject) {
    sendSmsMessage(text, address, hasSubject, path, timer, videoPath, extra, setReceivedOrSent, false, null, null,
        false, subject);
  }

  /**
   * Same send, but with the flag that makes loadSmsPage fetch one extra row, and with a room and
   * group id passed through.
   */
  public final void sendMessageWithRoom(String text, String address, boolean hasSubject, String path,
      String timer, String videoPath, String extra, Room room, String groupId, String subject) {
    sendSmsMessage(text, address, hasSubject, path, timer, videoPath, extra, true, false, room, groupId, false,
        subject);
  }

  /**
   * Sends text, an attachment, or both on a background thread named SendSmsMessageThread; nothing
   * happens when recipients is null. A single number without any group id goes through
   * NCESMSServiceImpl.sendSms after openConversation; anything else goes through sendGroupMessage
   * after the group thread is set up.
   */
  public final void sendSmsMessage(final String text, final String recipients, final boolean hasSubject,
      final String path, final String timer, final String videoPath, final String extra,
      final boolean setReceivedOrSent, final boolean isRoomEvent, final Room room, final String groupId,
      final boolean isUpgradeNeeded, final String subject) {
    if (recipients != null) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          isFirstLoad = true;

          new StringBuilder("unread count in sendSmsMessage")
              .append(String.valueOf(messageThread != null ? messageThread.unreadCount : 0));
          // Sending clears the thread's unread count to 0.
          if (messageThread != null && messageThread.unreadCount > 0) {
            messageThread.unreadCount = 0;
          }

          new StringBuilder("sending `").append(text).append("` to `").append(recipients).append("`");

          new StringBuilder("path_if_mms::").append(path).append("videoPath::").append(videoPath);
          // Runs when the recipients are non-blank or an attachment path is given.
          if (recipients != null && !TextUtils.isEmpty(recipients.trim()) || path != null) {
            MessagesThreadView.clearSearch();
            MessagesThreadView.resetSelection();
            MessagesThreadView.refreshList();

            if (messagesManager == null) {
              messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
            }

            if (messageThread == null) {
              NCEMessageServiceImpl.getInstance();
              NCEMessageServiceImpl.findThread(recipients, groupId);
            } else {
              long muteThread = messageThread.muteDuration;
            }

            new StringBuilder().append(recipients).append(" getCurrentGroupId::").append(getCurrentGroupId());

            // The one-to-one route needs no current group, no group id argument and no ';' in the
            // recipients.
            if (TextUtils.isEmpty(getCurrentGroupId()) && TextUtils.isEmpty(groupId) && !recipients.contains(";")) {
              isSpeedChatPending = false;
              receivedOrSentSms = setReceivedOrSent;
              openConversation(recipients, isRoomEvent);
              NCESMSServiceImpl.getInstance().sendSms(recipients, TextUtils.isEmpty(text) ? "" : text.trim(),
                  hasSubject, path, timer, videoPath, extra, subject);
            } else {
              String groupIdHelper;
              // Group id in order of preference: the argument; then the thread's own id when this
              // is not a room event; otherwise a new id from NCEUIDGeneratorUtils.
              if (groupId != null) {
                groupIdHelper = groupId;
              } else if (messageThread != null && (messageThread == null || messageThread.groupId != null)
                  && !isRoomEvent) {
                groupIdHelper = messageThread.groupId;
              } else {
                groupIdHelper = NCEUIDGeneratorUtils.generate();
              }

              if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                  && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null) {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupId =
                    groupIdHelper;
              }

              if (messageThread != null) {
                new StringBuilder("messageThread.getIsSpeedSend() :: ").append(messageThread.isSpeedSend);
              }

              new StringBuilder("address has GSM number`").append(SmsMmsUtils.hasGsmNumber(recipients));
              new StringBuilder("all Voopee Number ? : ").append(SmsMmsUtils.allVoopeeNumbers(recipients));

              // Speed-send mode 1 applies when the room reported 404, when the thread already uses
              // mode 1, or when SmsMmsUtils.allVoopeeNumbers rejects the recipients.
              boolean isMessageThreadSpeedsend = room != null && room.code.equals("404")
                  || messageThread != null && messageThread.isSpeedSend == 1
                  || !SmsMmsUtils.allVoopeeNumbers(recipients);

              String displayedName;
              Room mockRoom;
              String statusText;
              String admin;
              String roomType;
              // Without a room, the name, status, admin and type come from getGroupDetails at
              // indexes 1, 3, 4 and 6 and are wrapped in a new Room.
              if (room == null) {
                String[] contacts = SmsMmsUtils.getGroupDetails(groupIdHelper);
                displayedName = contacts[1];
                statusText = contacts[3];
                admin = contacts[4];
                roomType = contacts[6];
                mockRoom = new Room();
                mockRoom.name = displayedName;
                mockRoom.status = statusText;
                mockRoom.admin = admin;
                mockRoom.roomType = roomType;
              } else {
                mockRoom = room;
                // In mode 1 a fixed resource string replaces the room's name.
                displayedName = isMessageThreadSpeedsend ? StringUtils.getString(2131625405) : room.name;
                statusText = room.status;
                admin = room.admin;
                roomType = room.roomType;
              }

              CharSequence formattedName;
              // An empty name gets one of two default strings, depending on the mode. A non-empty
              // name is taken from groupNameCache if it was parsed before, and otherwise parsed
              // for emoticons.
              if (TextUtils.isEmpty(displayedName)) {
                if (isMessageThreadSpeedsend) {
                  displayedName = StringUtils.getString(2131625405);
                } else {
                  displayedName = StringUtils.getString(2131625211);
                }
                formattedName = displayedName;
              } else if (MessagesCache.getInstance() != null && MessagesCache.getInstance().groupNameCache != null
                  && MessagesCache.getInstance().groupNameCache.get(displayedName) != null) {
                formattedName = MessagesCache.getInstance().groupNameCache.get(displayedName);
              } else {
                formattedName = parseEmoticons(displayedName);
              }

              new StringBuilder("messageThread == null::").append(String.valueOf(messageThread == null));
              // A new group thread starts out connected. A Room built here has no participants, so
              // it is never a care room and isDisabled stays 0.
              if (messageThread == null) {
                MessageThread thread = new MessageThread();
                thread.address = recipients;
                thread.groupId = groupIdHelper;
                thread.groupName = formattedName;
                thread.status = statusText;
                thread.roomType = TextUtils.isEmpty(roomType) ? 0 : Integer.valueOf(roomType).intValue();
                thread.connectionState = 1;
                thread.isDisabled = mockRoom.participants != null && SmsMmsUtils.isCareRoom(mockRoom.participants)
                    ? 1 : 0;
                thread.admin = admin;
                thread.isGroup = true;
                thread.isSpeedSend = isMessageThreadSpeedsend ? 1 : 0;
                setMessageThread(thread);
              } else {
                messageThread.isDisabled = mockRoom.participants != null
                    && SmsMmsUtils.isCareRoom(mockRoom.participants) ? 1 : 0;
                messageThread.isSpeedSend = isMessageThreadSpeedsend ? 1 : 0;
              }

              // sendGroupMessage returns a thread id, which updateGroupThread then uses as the
              // group id.
              String threadId = NCESMSServiceImpl.getInstance().sendGroupMessage(recipients,
                  TextUtils.isEmpty(text) ? "" : text.trim(), groupIdHelper, displayedName, hasSubject, path, timer,
                  videoPath, extra, isMessageThreadSpeedsend, mockRoom, isUpgradeNeeded, subject);

              receivedOrSentSms = setReceivedOrSent;

              updateGroupThread(threadId, formattedName, recipients, isRoomEvent, statusText);
            }

            // An attachment's preview is cached, then the rows are rebound on uiHandler's thread.
            if (!TextUtils.isEmpty(path)) {
              VoopeeApplication.mmsPhotoFetcher.cachePreview(path, hasSubject, null);

              if (threadAdapter != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    threadAdapter.notifyDataSetChanged();
                  }
                });
              }
            }
          }
        }
      }, "SendSmsMessageThread").start();
    }
  }

  private static Uri getOutputUri(int type) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? FileProvider.getUriForFile(HalfPriceAndroidClientActivity.getInstance(),
        HalfPriceAndroidClientActivity.getInstance().getApplicationContext().getPackageName()
            + ".localstorage.documents", getOutputFile(type))
        : Uri.fromFile(getOutputFile(type));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Retaining the instance keeps this fragment across configuration changes; onActivityCreated
    // restores isSendable from the bundle.
    setRetainInstance(true);
    outState.putBoolean("sendableState", isSendable);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Handles every picker, camera and recorder result. The compose box is hidden and disabled while
   * a result is processed; every failed or cancelled path calls restoreComposeState to bring it
   * back, and successful ones open MMSPreviewFragment through showMmsPreview.
   */
  public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (!SmsMmsUtils.appDirectoriesExist()) {
      VoopeeApplication.createAppDirectories();
    }
    if (composeMessage != null) {
      composeMessage.clearFocus();
      composeMessage.setEnabled(false);
      composeMessage.setVisibility(View.GONE);
    }
    BitmapUtils.isLoading = false;
    // Request codes come from the launchers: 100 camera, 500 video
    // recorder, 600 media chooser, 17 sticker picker.
    if (requestCode == 30583) {
      // An OK result starts NewGroupFragment with the returned extras.
      if (resultCode == Activity.RESULT_OK) {
        startActivity(new Intent(VoopeeApplication.getAppContext(), NewGroupFragment.class).putExtras(data));
        HalfPriceAndroidClientActivity.getInstance().overridePendingTransition(0, 0);
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 100) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        // Update the gallery
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, capturedImagePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting the path with MIME type image/jpeg adds the photo to MediaStore's external
        // images.
        getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        showMmsPreview(capturedImagePath, "", Constants.photoFromCameraTag,
            messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
            messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 500) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          data.getStringExtra("videopath");
          showMmsPreview(data.getStringExtra("videopath"), data.getStringExtra("thumbnailpath"),
              Constants.videoFromCameraTag,
              messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
              messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
        } else {
          restoreComposeState();
        }
      } else if (resultCode == 2) {
        MessagesManager.videoCamFromBack = false;
        showVideoRecorder();
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 400) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          pendingUri = data.getData();
          String filePath;
          // A document URI is resolved from its last path segment. Any other URI is resolved by
          // querying its DATA column, which falls back to "" when the row or value is missing and
          // to the URI text when the query returns no cursor.
          if (Utils.isDocumentUri(pendingUri)) {
            int pathSegmentIndex = Utils.getLastSegmentIndex(pendingUri.getPathSegments());
            filePath = Utils.getPath(getActivity(), Uri.parse(pendingUri.getPathSegments().get(pathSegmentIndex)));
          } else {
            String[] selectedImagePath = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};
            Cursor cursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                .query(pendingUri, selectedImagePath, null, null, null);
            if (cursor != null) {
              boolean hasRow = cursor.moveToFirst();
              int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
              if (hasRow && cursor.getString(columnIndex) != null) {
                filePath = cursor.getString(columnIndex);
              } else {
                filePath = "";
              }
              cursor.close();
            } else {
              filePath = pendingUri.toString();
            }
          }

          // The checks run in order: the extension must be MP4, the file must be at most 20 MB (a
          // 25.3 MB file is refused), and it must exist. A null path falls through to the
          // not-found message.
          if (filePath != null && !SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("MP4")) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624746));
                restoreComposeState();
              }
            });
          } else if (filePath != null && SmsMmsUtils.getFileSizeMb(filePath) > 20.0) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624697));
                restoreComposeState();
              }
            });
          } else if (filePath != null && (filePath == null || new File(filePath).exists())) {
            showMmsPreview(pendingUri.toString(), "", Constants.videoFromGalleryTag,
                messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
                messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
          } else {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624691));
                restoreComposeState();
              }
            });
          }
        } else {
          restoreComposeState();
        }
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 200) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        if (data != null && data.getData() != null) {
          pendingUri = data.getData();
          if (pendingUri == null) {
            restoreComposeState();
          } else {
            showMmsPreview(pendingUri.toString(), "", Constants.photoFromGalleryTag,
                messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
                messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
          }
        } else {
          restoreComposeState();
        }
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 600) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        if (data != null && (data == null || data.getData() != null)) {
          new StringBuilder("data.getData():: ").append(data.getData());
          new StringBuilder("data.getType():: ").append(data.getType());
          // Images are recognised by MIME type, by a .jpg or .png ending, or by .jpeg anywhere in
          // the URI; videos by MIME type or a .mp4 ending.
          pendingUri = data.getData();
          if (pendingUri == null) {
            restoreComposeState();
          } else if (data.getType() != null && data.getType().contains("image")
              || pendingUri.toString().toLowerCase().endsWith(".jpg")
              || pendingUri.toString().toLowerCase().contains(".jpeg")
              || pendingUri.toString().toLowerCase().endsWith(".png")) {
            showMmsPreview(pendingUri.toString(), "", Constants.photoFromGalleryTag,
                messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
                messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
          } else if (data.getType() != null && data.getType().contains("video")
              || pendingUri.toString().toLowerCase().endsWith(".mp4")) {
            String selectedVideoPath;

            // Path resolution as in the request 400 case, except that an empty cursor falls back
            // to the URI text.
            if (Utils.isDocumentUri(pendingUri)) {
              int pathSegmentIndex = Utils.getLastSegmentIndex(pendingUri.getPathSegments());
              selectedVideoPath = Utils.getPath(getActivity(),
                  Uri.parse(pendingUri.getPathSegments().get(pathSegmentIndex)));
            } else {
              String[] selectedImagePath = {"_data", "_display_name"};
              Cursor cursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver()
                  .query(pendingUri, selectedImagePath, null, null, null);

              if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                if (cursor.getString(columnIndex) != null) {
                  selectedVideoPath = cursor.getString(columnIndex);
                } else {
                  selectedVideoPath = "";
                }
              } else {
                selectedVideoPath = pendingUri.toString();
              }

              if (cursor != null) {
                cursor.close();
              }
            }

            // Paths shared as file:// URIs by other apps are skipped
            if (selectedVideoPath == null || !selectedVideoPath.contains("file://")) {
              if (selectedVideoPath != null
                  && !SmsMmsUtils.getFileExtension(selectedVideoPath).equalsIgnoreCase("MP4")) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624746));
                    restoreComposeState();
                  }
                });
              } else if (selectedVideoPath != null && SmsMmsUtils.getFileSizeMb(selectedVideoPath) > 20.0) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624697));
                    restoreComposeState();
                  }
                });
              } else if (selectedVideoPath != null
                  && (selectedVideoPath == null || new File(selectedVideoPath).exists())) {
                showMmsPreview(pendingUri.toString(), "", Constants.videoFromGalleryTag,
                    messageThread != null && messageThread.groupId != null ? messageThread.groupId : null,
                    messageThread != null && messageThread.groupId != null ? messageThread.groupName : null);
              } else {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624691));
                    restoreComposeState();
                  }
                });
              }
            }
          }
        } else {
          restoreComposeState();
        }
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 300) {
      BitmapUtils.isLoading = false;
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          // Copies the picked content into a new timestamped .mp4 in the videos directory and
          // sends it at once as an MMS with no text, using the copy as both the attachment and the
          // video path.
          Uri sourceFileUri = data.getData();
          Uri destinationFileUri = Uri.fromFile(getOutputFile(2));
          try {
            File copiedFile = copyStreamToFile(
                VoopeeApplication.getAppContext().getContentResolver().openInputStream(sourceFileUri),
                destinationFileUri);
            if (copiedFile != null) {
              sendMmsMessage("", false, copiedFile.getPath(), copiedFile.getPath());
              SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624786));
            } else {
              restoreComposeState();
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            restoreComposeState();
          }
        } else {
          restoreComposeState();
        }
      } else {
        restoreComposeState();
      }
    } else if (requestCode == 17) {
      BitmapUtils.isLoading = false;
      // The compose box comes back at once, and the sticker is prepared while a progress dialog
      // shows.
      restoreComposeState();
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
              StringUtils.getString(2131624031), true, false);

          pendingUri = data.getData();
          if (pendingUri != null) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                Common.getInstance();
                String timeStamp = Common.getTimestamp();

                // The path is resolved on this background thread; a document URI that resolves to
                // null shows an error.
                if (Utils.isDocumentUri(pendingUri)) {
                  int pathSegmentIndex = Utils.getLastSegmentIndex(pendingUri.getPathSegments());
                  stickerPath = Utils.getPath(getActivity(),
                      Uri.parse(pendingUri.getPathSegments().get(pathSegmentIndex)));
                  if (stickerPath == null) {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624951));
                        progressDialog.dismiss();
                      }
                    });
                  }
                } else {
                  String[] selectedImagePath = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                  Cursor cursor = VoopeeApplication.getAppContext().getContentResolver()
                      .query(pendingUri, selectedImagePath, null, null, null);

                  if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    stickerPath = cursor.getString(columnIndex);
                  } else {
                    stickerPath = pendingUri.toString();
                  }

                  if (cursor != null) {
                    cursor.close();
                  }
                }

                new StringBuilder("PATH :: ").append(stickerPath);
                if (stickerPath != null) {
                  // Remote https paths are refused.
                  if (stickerPath.contains("https://")) {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624951));
                        progressDialog.dismiss();
                      }
                    });
                  } else {
                    // The cache key is the file name plus "_mySticker", so "/a/b.png" gives
                    // "b.png_mySticker". Without a cached bitmap, BitmapUtils prepares a thumbnail
                    // and its path (index 1 of the result) is stored; with one, the path itself is
                    // stored.
                    String unique = stickerPath + "_mySticker";
                    if (VoopeeApplication.mmsPhotoFetcher.getBitmap(unique != null && unique.contains("/")
                        ? unique.substring(unique.lastIndexOf("/") + 1) : unique) == null) {
                      Object[] resultsArray = BitmapUtils.prepareImageNoBitmap(stickerPath, 0, null, false, 300);
                      if (resultsArray != null) {
                        String thumbnailPath = (String) resultsArray[1];
                        new StringBuilder().append(thumbnailPath).append("_mySticker");
                        MessagesCache.getInstance().stickerThumbnails.put(stickerPath, thumbnailPath);
                      }
                    } else {
                      MessagesCache.getInstance().stickerThumbnails.put(stickerPath, stickerPath);
                    }

                    if (!new File(stickerPath).exists()) {
                      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624691));
                        }
                      });
                    } else {
                      // The thumbnail path and a timestamp go into MyStickerTable only when the
                      // file exists.
                      MyStickerTable.insert(MessagesCache.getInstance().stickerThumbnails.get(stickerPath), timeStamp);
                    }

                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // On the UI thread, the coolbar dialog is created if needed and the
                        // progress dialog closed.
                        ensureCoolBarDialog();
                        progressDialog.dismiss();
                      }
                    });
                  }
                }
              }
            }).start();
          } else {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (progressDialog != null) {
                  progressDialog.dismiss();
                }
              }
            });
          }
        } else {
          HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (progressDialog != null) {
                progressDialog.dismiss();
              }
            }
          });
        }
      }
    } else if (requestCode == 700) {
      // Request 700 only clears the loading flag.
      BitmapUtils.isLoading = false;
    }
  }

  /**
   * Saves the draft first and resets hasCreatedDraft so the draft is read again on return. It then
   * shows MMSPreviewFragment in the container, passing the thread's address, group and compose
   * limits, sets state 11, and hides the bottom bar and keyboard.
   */
  public final void showMmsPreview(String path, String thumbnailPath, String type, String groupId,
      CharSequence groupName) {
    saveDraft();
    hasCreatedDraft = false;

    mmsPreviewFragment = new MMSPreviewFragment();
    Bundle bundle = new Bundle();
    bundle.putString("path", path);
    bundle.putString("type", type);
    bundle.putString("thumbnailPath", thumbnailPath);
    bundle.putString("groupId", groupId);
    bundle.putCharSequence("groupName", groupName);
    bundle.putString("groupAdmin", null);
    bundle.putString("addresses", getCurrentAddress());
    bundle.putInt("count", 0);
    bundle.putInt("maxHeight", maxHeight);
    bundle.putInt("maxLines", maxLines);
    bundle.putBoolean("isFromThread", true);

    mmsPreviewFragment.setArguments(bundle);

    HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 11;
    Common.getInstance().setMessagesState(11);

    // A commit after state save throws IllegalStateException, which is caught; the lines below run
    // either way.
    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing() && !mmsPreviewFragment.isAdded()) {
      FragmentTransaction transaction =
          HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager().beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      transaction.replace(2131297436, mmsPreviewFragment);

      try {
        transaction.commit();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
    bottomBar.setVisibility(View.GONE);
    HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

    SmsMmsUtils.hideSoftKeyboard();
  }

  /**
   * Copies in 1 KB chunks until read returns -1, so a 2,500-byte stream is written as 1024, 1024
   * and 452 bytes. The file is first made writable for all users. Returns the file, or null on any
   * IOException after closing both streams.
   */
  private static File copyStreamToFile(InputStream in, Uri outputFileUri) {
    File returnFile;
    OutputStream out = null;
    try {
      returnFile = new File(outputFileUri.getPath());
      returnFile.setWritable(true, false);
      out = new FileOutputStream(returnFile);
      byte[] buf = new byte[1024];
      while (true) {
        int len = in.read(buf);
        if (len <= 0) {
          break;
        }
        out.write(buf, 0, len);
      }
      out.close();
      in.close();
      return returnFile;
    } catch (IOException ex) {
      System.out.println("error in creating a file");
      ex.printStackTrace();
      returnFile = null;
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ignored) {
      }
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ignored) {
      }
    }
    return returnFile;
  }

  /**
   * Type 1 names a JPEG in the photos directory after the timestamp and also stores the name in
   * BitmapUtils.saveFileName and the path in capturedImagePath. Type 2 names an MP4 in the videos
   * directory. Any other type returns null.
   */
  private static File getOutputFile(int type) {
    Common.getInstance();
    String timeStamp = Common.getTimestamp();
    File mediaFile;
    if (type == 1) {
      BitmapUtils.saveFileName = "Voopee_IMG_" + timeStamp + ".jpeg";
      capturedImagePath = Constants.photosDir + BitmapUtils.getSavedFileName();
      new StringBuilder("MEDIA_TYPE_IMAGE :: ").append(capturedImagePath);
      mediaFile = new File(capturedImagePath);
    } else {
      mediaFile = type == 2 ? new File(Constants.videosDir + "Voopee_VID_" + timeStamp + ".mp4") : null;
    }
    return mediaFile;
  }

  /**
   * Refuses during an active call or a pending call resume. If the fragment cannot start the
   * activity (IllegalStateException, as when it is detached), the activity starts it instead, and
   * the result then goes to the activity rather than to this fragment.
   */
  public final void showVideoRecorder() {
    if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
      Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), NCEVideoRecorder.class);
      intent.putExtra("requestingClass", logTag);
      try {
        startActivityForResult(intent, 500);
      } catch (IllegalStateException e) {
        HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 500);
      }
    } else {
      SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131625513));
      boolean callActive = CallScreenActivity.isActive;
    }
  }

  public final void openCamera() {
    // restoreComposeState makes this container non-clickable again.
    if (getView() != null && getView().findViewById(2131297436) != null) {
      getView().findViewById(2131297436).setClickable(true);
    }
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    pendingUri = getOutputUri(1);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
    new StringBuilder("SMSDetailsview photo path :: ").append(pendingUri);

    try {
      startActivityForResult(intent, 100);
    } catch (IllegalStateException e) {
      HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 100);
    }

    // Set after launch; each result branch in handleActivityResult clears it.
    BitmapUtils.isLoading = true;
  }

  /**
   * Stops any voice message playing and clears the playing URL so the rows redraw. Recording needs
   * a numeric address, as the camera does. The dialog is created once per view, reused, and shown
   * only when it is not already showing.
   */
  public final void openAudioRecorder() {
    if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
      if (threadAdapter.mediaPlayer != null && threadAdapter.mediaPlayer.isPlaying()) {
        threadAdapter.mediaPlayer.stop();
      }
      ThreadRecyclerAdapter.setPlayingUrl("");
      threadAdapter.notifyDataSetChanged();

      if (!getCurrentAddress().equals(VoopeeApplication.getAppContext().getString(2131624675).replace("+", ""))
          && !getCurrentAddress().toLowerCase().contains("voopee")
          && numericPattern.matcher(Utils.stripFormatting(getCurrentAddress())).matches() && !isInvalidRecipient) {
        if (audioDialog == null) {
          try {
            audioDialog = MMSAudioDialog.newInstance();
            audioDialog.setStyle(1, Common.getDialogTheme());
            Bundle bundle = new Bundle();
            bundle.putInt("flag", MMSAudioDialog.modeMessage);
            audioDialog.setArguments(bundle);
          } catch (IllegalStateException e) {
            e.printStackTrace();
          }
        }
        if (!audioDialog.isShowing2()) {
          audioDialog.show(getChildFragmentManager(), "mms");
        }
      } else if (isInvalidRecipient) {
        showInvalidRecipientDialog();
      } else if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
          }
        });
      }
    } else {
      SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131625513));
      boolean callActive = CallScreenActivity.isActive;
    }
  }

  /**
   * Opens the media chooser with request 600, passing the title and whether this is a group. If
   * the fragment cannot start it, the exception is swallowed and nothing opens.
   */
  public final void openMediaChooser() {
    try {
      if (getView() != null && getView().findViewById(2131297436) != null) {
        getView().findViewById(2131297436).setClickable(true);
      }
      if (messagesManager != null && messagesManager.recipientSelection != null) {
        ph.privivex.nce.contacts.MessageRecipientSelectionActivity.selectionMode = 0;
      }
      Common.getInstance();
      Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
      Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), HomeScreenMediaChooser.class);
      intent.putExtra("isBucket", true);
      intent.putExtra("loadAll", true);
      intent.putExtra("title", titleView.getText());
      intent.putExtra("isGroup", !TextUtils.isEmpty(getCurrentGroupId()));
      try {
        startActivityForResult(intent, 600);
      } catch (IllegalStateException e) {
      }
      BitmapUtils.isLoading = true;
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * All rows selected: the all-selected icon, ToolbarManager.allSelected set, first menu item
   * shown and second hidden. Some selected: the other icon with the same items. None: the second
   * item shows instead of the first. An empty thread with nothing selected counts as all selected,
   * since 0 equals 0.
   */
  public static void updateMenuIcons() {
    MenuItem item = HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297520);
    if (ThreadRecyclerAdapter.getSelectedItems().size() == threadAdapter.items.size()) {
      item.setIcon(2131231717);
      ToolbarManager.allSelected = true;
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297519).setVisible(true);
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297523).setVisible(false);
    } else if (ThreadRecyclerAdapter.getSelectedItems().size() > 0) {
      item.setIcon(2131231716);
      ToolbarManager.allSelected = false;
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297519).setVisible(true);
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297523).setVisible(false);
    } else {
      item.setIcon(2131231716);
      ToolbarManager.allSelected = false;
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297519).setVisible(false);
      HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(2131297523).setVisible(true);
    }
    HalfPriceAndroidClientActivity.getInstance().toolbar.invalidate();
  }

  /**
   * Needs a non-null messageThread. Hides the compose area (or the can't-reply bar for a disabled
   * thread) and the bottom bar, switches the adapter to selection, titles the toolbar with the
   * count, such as " (3)" after the label, and blocks focus inside rows.
   */
  public final void enterSelectionMode() {
    allSelected = ToolbarManager.allSelected;
    isInSelectionMode = true;
    if (messageThread.isDisabled == 1) {
      llCantReply.setVisibility(View.GONE);
    } else {
      textAreaBar.setVisibility(View.GONE);
      emoticonBar.setVisibility(View.GONE);
    }
    if (threadAdapter == null) {
      threadAdapter = new ThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), messages);
    }
    smsThreadDetailsListView.setHasFixedSize(true);
    smsThreadDetailsListView.setItemViewCacheSize(messages.size());
    threadAdapter.setMessages(messages);
    threadAdapter.setSelectionMode(true);
    bottomBar.setVisibility(View.GONE);
    mainActivity.setToolbarTitle(ThreadRecyclerAdapter.getSelectedItems().size() == 0
        ? StringUtils.getString(2131625386)
        : StringUtils.getString(2131625073) + " (" + ThreadRecyclerAdapter.getSelectedItems().size() + ")");
    smsThreadDetailsListView.setFocusable(true);
    smsThreadDetailsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    mainActivity.supportInvalidateOptionsMenu();
  }

  /**
   * Does nothing unless the view was bound. Clears the selection; restores either the can't-reply
   * bar or the text area, with the emoticon bar as the coolbar setting says; re-enables the close
   * image when notifications are on; and shows the bottom bar again.
   */
  public final void exitSelectionMode() {
    if (textAreaBar != null) {
      // Hidden here and shown again by showBottomBar at the end.
      bottomBar.setVisibility(View.GONE);
      threadAdapter.setSelectionMode(false);
      threadAdapter.notifyDataSetChanged();
      ThreadRecyclerAdapter.getSelectedItems().clear();
      if (messageThread != null && messageThread.isDisabled == 1) {
        llCantReply.setVisibility(View.VISIBLE);
        textAreaBar.setVisibility(View.GONE);
        emoticonBar.setVisibility(View.GONE);
      } else {
        llCantReply.setVisibility(View.GONE);
        textAreaBar.setVisibility(View.VISIBLE);
        if (HalfPriceAndroidClientActivity.isCoolbarShown) {
          emoticonBar.setVisibility(View.VISIBLE);
        }
      }
      HalfPriceAndroidClientActivity.getInstance();
      if (NceAppSettings.Notifications.isEnabled()
          && HalfPriceAndroidClientActivity.getInstance().closeImage != null) {
        HalfPriceAndroidClientActivity.getInstance().closeImage.setEnabled(true);
      }
      isInSelectionMode = false;
      // the selected-count title goes, as the conversation list's exitSelectionMode puts its own back
      mainActivity.setToolbarTitle(StringUtils.getString(R.string.menu_messages));
      showBottomBar();
    }
  }

  /**
   * Shows the bottom bar under the conversation; the bar lies over the foot of the page frame, so
   * the pager keeps a margin of its height, as showMainViews gives it, and the compose row shows above it.
   */
  private void showBottomBar() {
    bottomBar.setVisibility(View.VISIBLE);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainActivity.viewPager.getLayoutParams();
    layoutParams.setMargins(0, 0, 0, Common.getBottomBarHeight(mainActivity));
    mainActivity.viewPager.setLayoutParams(layoutParams);
  }

  public final void clearDraftMessage() {
    draftMessage = null;
    if (composeMessage != null) {
      composeMessage.setText("");
    }
  }

  /**
   * While a draft save is running, the recipient screen's non-empty text becomes draftMessage and
   * no query is made.
   */
  public final void loadDraft(final String draftAddress, final String groupId) {
    if (isDraftSaving) {
      if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
          && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage != null
          && !TextUtils.isEmpty(
          HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage.getText())) {
        draftMessage = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage
            .getText().toString();
      }
      isDraftLoading = true;
    } else {
      isDraftLoading = false;

      if (uiHandler != null) {
        // The query runs on uiHandler's thread, and the text is set in a later post to the box,
        // with the cursor moved to the end. An empty or null draft clears the box.
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            new StringBuilder("loadDraft:: before query::").append(draftMessage);
            NCEMessageServiceImpl.getInstance();
            draftMessage = NCEMessageServiceImpl.getDraft(draftAddress, groupId);

            new StringBuilder("loadDraft:: after query draft message::").append(draftMessage)
                .append(" address::").append(draftAddress).append(" groupId::").append(groupId);
            new StringBuilder("loadDraft:: smsDetailsHandler::").append(String.valueOf(uiHandler != null));

            if (composeMessage != null) {
              new StringBuilder("smsDetailsHandler.post:: draft message::").append(draftMessage)
                  .append(" address::").append(draftAddress);
              if (draftMessage != null && !draftMessage.equals("")) {
                composeMessage.post(new Runnable() {
                  @Override
                  public void run() {
                    composeMessage.setText(draftMessage);
                    Selection.setSelection(composeMessage.getText(), composeMessage.length());
                  }
                });
              } else {
                composeMessage.setText("");
              }
            }
          }
        });
      }
      hasDraftLoaded = false;
    }
  }

  public final String getCurrentGroupId2() {
    return getCurrentGroupId();
  }

  /** The open conversation's address; a group's without this user, whom its screens add apart. */
  public final String getCurrentAddress2() {
    return messageThread != null && messageThread.isGroup
        ? SmsMmsUtils.normalizeAddressListExcludingMine(getCurrentAddress()) : getCurrentAddress();
  }

  public final String getCurrentGroupId() {
    return messageThread != null ? messageThread.groupId : null;
  }

  /** The numbers of the open conversation: one, or the members of a group address. */
  public final int getRecipientCount() {
    String address = getCurrentAddress();
    // "a;b;c" gives 3. String.split drops trailing empty parts, so "a;b;" gives 2.
    return TextUtils.isEmpty(address) ? 0 : address.split(";").length;
  }

  /**
   * Null until setGroupContacts has built the list. In speed-send mode 0 the array is one slot
   * longer than the list, and List.toArray sets the slot after the last element to null: three
   * numbers give an array of length 4 ending in null.
   */
  public final String[] getRecipientAddresses() {
    String[] addresses;
    if (recipientAddresses == null) {
      addresses = null;
    } else {
      int size = messageThread != null && messageThread.isSpeedSend == 0
          ? recipientAddresses.size() + 1 : recipientAddresses.size();
      addresses = recipientAddresses.toArray(new String[size]);
    }
    return addresses;
  }

  /**
   * A known contact gives its id, name, number type, label, number and checkVoopeeContact result;
   * a number containing letters is kept as it is. An unknown contact, or a NullPointerException
   * during lookup, gives id 0, the formatted address as both name and number, type -1 and no
   * label.
   */
  public final ContactModel getContactModel(String address) {
    int type = -2;
    String number = PhoneUtils.formatNumber(address);
    ContactModel model = new ContactModel();
    if (contactDetailsManager == null) {
      contactDetailsManager = new ContactDetailsManager();
    }
    if (ContactDetailsManager.hasContact(number)) {
      try {
        model.contactId = ContactDetailsManager.hasContact(number) && ContactDetailsManager.hasContactId(number)
            ? Long.valueOf(ContactDetailsManager.getContactId2(number)).longValue() : 0L;
        model.name = ContactDetailsManager.getDisplayName2(number);
        try {
          // A stored type that is not numeric becomes -2.
          model.numberType = ContactDetailsManager.hasNumberType(number)
              ? Integer.valueOf(ContactDetailsManager.getNumberType2(number)).intValue() : type;
        } catch (NumberFormatException e) {
          model.numberType = -2;
          e.printStackTrace();
        }
        model.numberLabel = ContactDetailsManager.getNumberLabel2(number);
        model.number = number.matches(".*[a-zA-Z]+.*") ? number : ContactDetailsManager.getNumber2(number);
        model.isVoopee = checkVoopeeContact(ContactDetailsManager.getNumber2(number));
        return model;
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
    model.contactId = Long.valueOf(0L);
    model.name = number;
    model.numberType = -1;
    model.numberLabel = "";
    model.number = number;
    model.isVoopee = false;
    return model;
  }

  /**
   * Returns the thread's address first, then the contact's number, otherwise ""; the result is
   * also stored in the static currentAddress.
   */
  public final String getCurrentAddress() {
    currentAddress = "";
    if (messageThread != null) {
      currentAddress = messageThread.address;
    } else if (contactModel != null) {
      currentAddress = contactModel.number;
    } else {
      currentAddress = "";
    }
    return currentAddress;
  }

  /**
   * Returns 0 while the list or its adapter is missing.
   */
  public final int getThreadItemCount() {
    return smsThreadDetailsListView != null && smsThreadDetailsListView.getAdapter() != null
        ? smsThreadDetailsListView.getAdapter().getItemCount() : 0;
  }

  /** Lays the header out again once its presence icon has changed. */
  public final void refreshHeader() {
    if (headerAvatarView != null) {
      headerAvatarView.requestLayout();
    }
  }

  /**
   * Runs only on page 3 with a non-empty static currentAddress. It posts three pieces of work: the
   * send-button and header-avatar update, the avatar and recipient label for group or one-to-one
   * threads, and the send-button rule driven by composeState.
   */
  public final void updateHeader() {
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
        && !"".equals(NullChecker.defaultIfNull(currentAddress, ""))) {
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            SmsMmsUtils.updateSendButtonState(getCurrentAddress(), getCurrentGroupId(), getMessageSendMode(),
                sendButton, null, headerAvatarView);
          }
        });
      }
      if (!TextUtils.isEmpty(getCurrentGroupId())) {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              headerAvatarView.setImageResource(0);
            }
          });
        }
      } else if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            if (contactModel != null) {
              updateRecipientLabel();
              if (PhoneUtils.getTypeLabel(contactModel.numberType).equals(StringUtils.getString(2131624948))) {
                if (headerAvatarView != null) {
                  headerAvatarView.setImageResource(0);
                }
                updateRecipientLabel();
              }
            } else {
              if (headerAvatarView != null) {
                headerAvatarView.setImageResource(0);
              }
              updateRecipientLabel();
            }
          }
        });
      }
      if (uiHandler != null && sendButton != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            // States 0 to 2 enable send only when there is text, state 3 always enables it, and
            // other values leave the button as it is.
            switch (composeState) {
              case 0:
              case 1:
              case 2:
                if (composeMessage != null && TextUtils.isEmpty(composeMessage.getText().toString())) {
                  sendButton.setEnabled(false);
                  break;
                }
                sendButton.setEnabled(true);
                break;
              case 3:
                sendButton.setEnabled(true);
                break;
              default:
                break;
            }
          }
        });
      }
    }
  }

  /**
   * Looks up the contact of the open one-to-one conversation off the UI thread, then shows its
   * name and label in the header.
   */
  public final class ContactNameAsyncTask implements Runnable {
    @Override
    public void run() {
      String address = getCurrentAddress();
      if (TextUtils.isEmpty(address)) {
        return;
      }
      // The lookup runs on this thread; the result is stored and the header refreshed on
      // uiHandler.
      final ContactModel model = getContactModel(address);
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            contactModel = model;
            updateHeader();
          }
        });
      }
    }
  }

  /**
   * True only when ContactManager's voopeeStatus holds 1 for the normalized number, and the result
   * is also stored in isVoopeeContact. A null recipient gives false and leaves that field
   * unchanged.
   */
  final boolean checkVoopeeContact(String recipient) {
    boolean isVoopee = false;
    if (recipient != null) {
      if (ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(recipient)) != null) {
        isVoopeeContact =
            ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(recipient)).intValue() == 1;
      } else {
        isVoopeeContact = false;
      }
      isVoopee = isVoopeeContact;
    }
    return isVoopee;
  }

  /**
   * Rows rebind on uiHandler so changed preferences show.
   */
  @Override
  public final void onPrefsChanged() {
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          if (threadAdapter != null) {
            threadAdapter.notifyDataSetChanged();
          }
        }
      });
    }
  }

  /**
   * Grows the window by one page: the limit is the current row count plus 30, so 60 rows ask for
   * 90. Groups are queried by group id, one-to-one threads by address with no group id. The
   * callback closes the previous cursor, keeps the new one, passes it to NCEMessagesImpl and
   * clears SmsObserver.needsReload.
   */
  public final void loadMessages() {
    int count = 0;
    if (SmsMmsUtils.isThreadOpen() && messageThread != null && messageThread.isGroup) {
      NCEMessageServiceImpl service = NCEMessageServiceImpl.getInstance();
      ph.privivex.nce.model.Callback callback = new ph.privivex.nce.model.Callback() {
        @Override
        public final void onResult(Object result) {
          Cursor cursor = (Cursor) result;
          if (messageCursor != null) {
            messageCursor.close();
          }
          messageCursor = cursor;
          NCEMessagesImpl.getInstance().loadMessages(cursor);
          if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
          }
        }
      };
      Uri uri = Uri.withAppendedPath(NCEMessagingContract.Sms.groupLimitedUri, messageThread.groupId);
      if (threadAdapter != null) {
        count = threadAdapter.getItemCount();
      }
      count += 30;
      service.query(callback, uri, null, String.valueOf(count));
    } else {
      NCEMessageServiceImpl service = NCEMessageServiceImpl.getInstance();
      ph.privivex.nce.model.Callback callback = new ph.privivex.nce.model.Callback() {
        @Override
        public final void onResult(Object result) {
          Cursor cursor = (Cursor) result;
          if (messageCursor != null) {
            messageCursor.close();
          }
          messageCursor = cursor;
          NCEMessagesImpl.getInstance().loadMessages(cursor);
          if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
          }
        }
      };
      Uri uri = NCEMessagingContract.Sms.smsLimitedUri;
      String selection = StringUtils.addressSelection(getCurrentAddress()) + " and group_id is null";
      if (threadAdapter != null) {
        count = threadAdapter.getItemCount();
      }
      count += 30;
      service.query(callback, uri, selection, String.valueOf(count));
    }
  }

  /**
   * Runs on a new thread. While isLoadingMore is set, it syncs up to 31 older native messages at
   * or before latestNativeSmsDate, stores the returned date and reloads with loadMessages.
   * Otherwise, on first use, it takes the date of the last row of a descending limit-30 query: the
   * 30th newest message, the oldest when there are fewer, or 0 when there are none. It then loads
   * a page.
   */
  final void loadMoreMessages() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (isLoadingMore) {
          String whereClause = StringUtils.addressSelection(getCurrentAddress()) + " AND date <=  "
              + latestNativeSmsDate + " AND type <> 3";
          latestNativeSmsDate = NCESmsSyncServiceImpl.getInstance().syncNativeSms(whereClause, true,
              "date desc limit 31");
          loadMessages();
        } else {
          if (latestNativeSmsDate == 0L) {
            NCEMessageServiceImpl service = NCEMessageServiceImpl.getInstance();
            String address = getCurrentAddress();
            Cursor cursor = service.contentResolver.query(NCEMessagingContract.Sms.messagesSmsUri,
                new String[]{"date"}, StringUtils.addressSelection(address) + " AND type <> 3", null,
                "date desc limit 30");
            long date;
            if (cursor != null && cursor.moveToLast()) {
              date = cursor.getLong(0);
              cursor.close();
            } else {
              date = 0L;
              if (cursor != null) {
                cursor.close();
              }
            }
            latestNativeSmsDate = date;
          }
          new StringBuilder("syncUpdate:: firstTime latestNativeSmsDate:: ").append(latestNativeSmsDate);
          loadSmsPage();
        }
      }
    }).start();
  }

  /**
   * Runs only while a thread is open. Interrupting the old thread stops it only if its run has not
   * yet begun.
   */
  public final void restartSync() {
    if (SmsMmsUtils.isThreadOpen()) {
      if (syncThread != null) {
        syncThread.interrupt();
      }
      syncThread = new Thread(syncRunnable);
      syncThread.start();
    }
  }

  /**
   * Resets the compose height, marks the conversation, restarts the sync, closes the coolbar
   * dialog, empties the box and deletes the draft before sending, so from here on the text lives
   * only in composeText. pendingCaption goes as the attachment path and is then cleared. Empty
   * text or an invalid address shows an error instead.
   */
  public final void sendComposedMessage(Room room, String groupId, boolean isUpgradeNeeded) {
    if (isInvalidRecipient) {
      showInvalidRecipientDialog();
    } else {
      composeLayoutParams.height = defaultComposeHeight;
      SmsMmsUtils.isConversationMatchAndMark(room != null ? room.participants : null, groupId, !TextUtils.isEmpty(groupId));
      groupDetailsShown = false;
      restartSync();
      new StringBuilder().append(this.composeMode);
      if (stickerBarIcon != null && coolBarDialog != null) {
        coolBarDialog.dismiss();
      }
      composeText = composeMessage.getText().toString();
      composeMessage.setText("");
      String address = getCurrentAddress();
      draftMessage = null;
      NCEMessageServiceImpl.getInstance()
          .deleteDraft(address, groupId != null ? groupId : messageThread != null ? messageThread.groupId : null);
      if (!TextUtils.isEmpty(composeText) && !Utils.isInvalidAddress(address)) {
        sendSmsMessage(composeText, address, false, pendingCaption, "0", "", "", true, room != null, room,
            groupId != null ? groupId : messageThread != null ? messageThread.groupId : null, isUpgradeNeeded, "");
        pendingCaption = null;
        // the emoji sent join the recent ones of the emoticon bar
        new Thread(new AddRecentEmojisRunnable(this)).start();
      } else if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
          }
        });
      }
      this.composeMode = 0;
    }
  }

  /**
   * Calls only numeric addresses other than the fixed resource string; any other address gets a
   * message instead.
   */
  public final void callContact() {
    boolean isNumeric = numericPattern.matcher(Utils.stripFormatting(getCurrentAddress())).matches();
    if (!TextUtils.isEmpty(getCurrentAddress()) && isNumeric
        && !getCurrentAddress().equals(VoopeeApplication.getAppContext().getString(2131624675).replace("+", ""))) {
      NCECallServiceImpl.getInstance().makeCall(getCurrentAddress(), "");
    } else {
      SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624520));
    }
  }

  /**
   * Both this method and showSmsLayout run their view work on the UI thread and tell the messages
   * manager; showSmsLayout also cancels a pending groupContactsRunnable.
   */
  public final void hideSmsLayout() {
    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        HalfPriceAndroidClientActivity.getInstance().messagesManager.onSmsLayoutHidden();
        if (smsLinearLayout != null) {
          smsLinearLayout.setVisibility(View.GONE);
        }
      }
    });
  }

  final void showSmsLayout() {
    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        HalfPriceAndroidClientActivity.getInstance().messagesManager.onSmsLayoutShown();
        if (smsLinearLayout != null) {
          smsLinearLayout.setVisibility(View.VISIBLE);
        }
      }
    });
    if (uiHandler != null) {
      uiHandler.removeCallbacks(groupContactsRunnable);
    }
  }

  /**
   * Switches the view to a group. It sets the sorted address list, group id and name, cancels the
   * group's notification, turns group mode on with state 2, loads the draft once, and refreshes
   * the members from cached mappings or on GroupDetailsThread.
   */
  public final void updateGroupThread(final String groupId, final CharSequence groupName,
      String groupAddresses, final boolean isFirstTimeGroupCreation, final String statusCode) {
    final String newAddresses = SmsMmsUtils.sortAndJoinAddresses(groupAddresses);
    if (HalfPriceAndroidClientActivity.getInstance() != null
        && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
        && HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView != null) {
      HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView.query = groupId;
    }

    if (messageThread != null) {
      messageThread.address = newAddresses;
      messageThread.groupId = groupId;
      messageThread.groupName = groupName;
      messageThread.isGroup = true;
      // Only the part of the status before the first '\0' is kept, so "busy\0x" gives "busy".
      messageThread.status = !TextUtils.isEmpty(statusCode) ? statusCode.split("\0")[0] : statusCode;
    }

    // A numeric group id also serves as the notification id: "12345" cancels notification 12345,
    // and an id beyond int range throws NumberFormatException here.
    if (!TextUtils.isEmpty(groupId) && groupId.matches("\\d+")) {
      ((NotificationManager) HalfPriceAndroidClientActivity.getInstance()
          .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.valueOf(groupId).intValue());
    }

    Common.getInstance().setCurrentAddress(newAddresses);
    currentAddress = newAddresses;

    if (groupDetailsShown) {
      hideSmsLayout();
      groupDetailsShown = false;
    }

    Common.getInstance().setGroupMode(true);
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
      HalfPriceAndroidClientActivity.getInstance().hideMainViews();
    }

    // Start time in whole seconds, used for the timing messages.
    loadStartTime = SystemClock.uptimeMillis() / 1000L;

    if (messagesManager == null) {
      messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
    }

    messagesManager.state = 2;
    messagesManager.updateToolbar();
    new StringBuilder("draft::").append(hasCreatedDraft);
    if (!hasCreatedDraft) {
      // Group drafts are looked up by group id with no address.
      loadDraft(null, groupId);
      hasCreatedDraft = true;
    }

    new StringBuilder("newlyCreatedGroupName :: ").append((Object) groupName);
    // Cached mappings are reused only for a later update of the same group. A new group or a
    // different id loads them on GroupDetailsThread, which also records lastGroupId.
    if (messageThread != null && !isFirstTimeGroupCreation && lastGroupId != null && contactMappings != null
        && (groupId == null || lastGroupId.equals(groupId))) {
      setGroupContacts(contactMappings);
    } else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          ContactsDataAccess.getInstance();
          Map<String, Object[]> mappings = ContactsDataAccess.getContactMappings(newAddresses);
          contactMappings = mappings;
          lastGroupId = groupId;
          setGroupContacts(mappings);
        }
      }, "GroupDetailsThread").start();
    }

    // Speed-chat groups reconnect when disconnected; numeric ones waiting for a rejoin rejoin the
    // room, on the opening that connects them too (startSpeedChatSend only marks them connected).
    if (messageThread != null && !TextUtils.isEmpty(messageThread.groupId) && messageThread.isSpeedSend == 0) {
      if (messageThread.connectionState == 0) {
        startSpeedChatSend();
      }
      if (messageThread.groupId.matches("\\d+") && messageThread.rejoinPending == 1) {
        NCESpeedChatServiceImpl.getInstance();
        NCESpeedChatServiceImpl.rejoinRoom(messageThread.groupId);
      }
    }
  }

  /**
   * Fills the group header on uiHandler. For speed-send mode 0 it sets the subtitle (no members
   * gives a fixed string; no members but an admin gives the admin's name) and the reply bar from
   * the stored disabled state. Then it sets the title, mute icon and avatar. Without a thread it
   * only loads a default avatar.
   */
  public final void updateGroupHeader() {
    if (uiHandler != null && recipientsView != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          if (messageThread == null) {
            getCurrentAddress();
            SmsMmsUtils.loadAvatar(headerAvatarView,
                (int) HalfPriceAndroidClientActivity.getInstance().getResources().getDimension(2131166056),
                false, null, null, true);
          } else {
            new StringBuilder("messageThread.getIsDisabled() :: ").append(messageThread.isDisabled);
            if (messageThread.isSpeedSend == 0) {
              if (TextUtils.isEmpty(messageThread.address) && TextUtils.isEmpty(messageThread.admin)) {
                recipientsView.setText(StringUtils.getString(2131624857));
              } else if (TextUtils.isEmpty(messageThread.address) && !TextUtils.isEmpty(messageThread.admin)) {
                TextView view = recipientsView;
                // The admin shows as a fixed string when it is the user, else as the contact's
                // display name, else as the raw number.
                String adminName = messageThread.admin.equals(Common.getInstance().getMyNumber())
                    ? StringUtils.getString(2131624594)
                    : ContactManager.getInstance().contactInfos.get(StringUtils.normalizeNumber(messageThread.admin)) != null
                    && ContactManager.getInstance().contactInfos.get(StringUtils.normalizeNumber(messageThread.admin))
                    .getDisplayName() != null
                    ? ContactManager.getInstance().contactInfos.get(StringUtils.normalizeNumber(messageThread.admin))
                    .getDisplayName().toString() : messageThread.admin;
                recipientsView.getTextSize();
                view.setText(ContactManager.parseName(adminName));
              } else if (messageThread.isDisabled == 1 && !TextUtils.isEmpty(messageThread.address)
                  && messageThread.admin != null && !messageThread.admin.equals(Common.getInstance().getMyNumber())) {
                new StringBuilder("leave group getCurrentAddress::").append(getCurrentAddress());
                new StringBuilder("groupMessageRecipients.getText().toString()::")
                    .append(recipientsView.getText().toString());
                TextView view = recipientsView;
                String recipients = recipientsView.getText().toString();
                recipientsView.getTextSize();
                view.setText(ContactManager.parseName(recipients));
              }
              if (!isInSelectionMode) {
                boolean canReply = false;
                if (messageThread == null || messageThread.isDisabled != 1) {
                  NCEMessageServiceImpl.getInstance();
                  // The stored disabled state of the group decides; a thread already marked
                  // disabled can never reply.
                  canReply = NCEMessageServiceImpl.getDisabledState(messageThread.groupId) != 1;
                }
                if (canReply) {
                  llCantReply.setVisibility(View.GONE);
                  textAreaBar.setVisibility(View.VISIBLE);
                  if (HalfPriceAndroidClientActivity.isCoolbarShown) {
                    mCoolbarToggle.setBackgroundResource(2131232312);
                    emoticonBar.setVisibility(View.VISIBLE);
                  }
                } else {
                  llCantReply.setVisibility(View.VISIBLE);
                  textAreaBar.setVisibility(View.GONE);
                  emoticonBar.setVisibility(View.GONE);
                  if (Common.getInstance().getMyNumber().equals(messageThread.admin)) {
                    recipientsView.setText(Utils.getString(VoopeeApplication.getAppContext(), 2131624594));
                  }
                }
              }
            }
            new StringBuilder("messageThread.getGroupName() :: ").append((Object) messageThread.groupName);
            // An empty name shows one of two default titles, depending on the mode.
            if (TextUtils.isEmpty(messageThread.groupName)) {
              titleView.setText(messageThread.isSpeedSend == 0 ? StringUtils.getString(2131625211)
                  : StringUtils.getString(2131625405));
            } else {
              titleView.setText(ContactManager.getInstance()
                  .parseNameWithSize(messageThread.groupName.toString(), titleView.getTextSize()));
            }
            new StringBuilder("messageThread.getMuteDuration() :: ").append(messageThread.muteDuration);
            if (messageThread.muteDuration > 0L) {
              muteIcon.setVisibility(View.VISIBLE);
            } else {
              muteIcon.setVisibility(View.GONE);
            }
            getCurrentAddress();
            SmsMmsUtils.loadAvatar(avatarView,
                (int) HalfPriceAndroidClientActivity.getInstance().getResources().getDimension(2131166056),
                messageThread.isSpeedSend == 0, messageThread.groupId, messageThread.status, true);
          }
        }
      });
    }
  }

  public final void resetMuteDuration() {
    if (messageThread != null) {
      messageThread.muteDuration = 0L;
    }
  }

  /**
   * A null thread is ignored. When the view's widgets are not bound yet, the manager's toolbar is
   * refreshed.
   */
  public final void setMessageThread(MessageThread thread) {
    if (emoticonList == null) {
      messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
      messagesManager.updateToolbar();
    }
    if (thread != null) {
      messageThread = thread;
    }
  }

  /**
   * Switches the view to a one-to-one or multi-number address. It cancels the notification, resets
   * the thread to non-group, sets the current address and turns group mode off, and loads the
   * draft once. Then, on uiHandler, it builds the contact model and thread, starts loading, and
   * updates the header and compose state.
   */
  public final void openConversation(final String contactOrGroupId, final boolean pendingForwarding) {
    NotificationManager notificationManager = (NotificationManager) HalfPriceAndroidClientActivity.getInstance()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification id is the normalized number, without its first char when it is longer than
    // 9: "9171234567" gives 171234567. A value that still does not fit an int is caught. Addresses
    // containing "voopee" cancel notification 7000.
    if (numericPattern.matcher(Utils.stripFormatting(contactOrGroupId)).matches()) {
      String key = StringUtils.normalizeNumber(contactOrGroupId);
      try {
        notificationManager.cancel(Integer.valueOf(key.length() > 9 ? key.substring(1) : key).intValue());
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    } else if (contactOrGroupId.toLowerCase().contains("voopee")) {
      notificationManager.cancel(7000);
    }

    if (HalfPriceAndroidClientActivity.getInstance() != null
        && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
        && HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView != null) {
      HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView.query = contactOrGroupId;
    }

    if (messageThread != null) {
      messageThread.address = contactOrGroupId.contains(";")
          ? contactOrGroupId : PhoneUtils.formatNumber(contactOrGroupId);
      messageThread.groupId = null;
      messageThread.groupName = null;
      messageThread.isGroup = false;
    }

    if (groupDetailsShown) {
      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (smsLinearLayout != null) {
            smsLinearLayout.setVisibility(View.GONE);
          }
        }
      });
      groupDetailsShown = false;
    }
    new StringBuilder("draft::").append(hasCreatedDraft);

    SmsMmsUtils.markThreadActive(StringUtils.normalizeNumber(contactOrGroupId));

    Common.getInstance().setCurrentAddress(contactOrGroupId);
    currentAddress = contactOrGroupId;

    Common.getInstance().setGroupMode(false);
    loadStartTime = SystemClock.uptimeMillis() / 1000L;

    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
      HalfPriceAndroidClientActivity.getInstance().hideMainViews();
    }

    if (messagesManager == null) {
      messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
    }
    messagesManager.updateToolbar();
    if (!hasCreatedDraft) {
      loadDraft(contactOrGroupId, null);
      hasCreatedDraft = true;
    }

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          composeState = 0;
          recipientAddresses = null;
          String address = PhoneUtils.formatNumber(contactOrGroupId);
          // Addresses of 3 or more chars get a contact lookup; shorter ones get a plain model with
          // the formatted address as both name and number.
          if (contactOrGroupId.length() >= 3) {
            contactModel = new ContactModel(contactOrGroupId);
            ContactModel model = contactModel;
            if (model != null) {
              try {
                if (ContactDetailsManager.hasContact(model.number)) {
                  if (ContactDetailsManager.hasContactId(model.number)) {
                    model.contactId = Long.valueOf(ContactDetailsManager.getContactId2(model.number));
                  } else {
                    model.contactId = 0L;
                  }
                  model.name = ContactDetailsManager.getDisplayName2(model.number);
                  try {
                    model.numberType = ContactManager.getInstance().contactInfos
                        .get(StringUtils.normalizeNumber(model.number)).getNumberType() != null
                        ? Integer.valueOf(ContactManager.getInstance().contactInfos
                        .get(StringUtils.normalizeNumber(model.number)).getNumberType()).intValue() : -2;
                  } catch (NumberFormatException e) {
                    model.numberType = -2;
                    e.printStackTrace();
                  }
                  model.numberLabel = ContactManager.getInstance().contactInfos
                      .get(StringUtils.normalizeNumber(model.number)).getNumberLabel();
                  model.isVoopee = checkVoopeeContact(ContactManager.getInstance().contactInfos
                      .get(StringUtils.normalizeNumber(model.number)).getNumber());
                } else {
                  model.contactId = Long.valueOf(0L);
                  model.name = PhoneUtils.formatNumber(model.number);
                  model.numberType = -1;
                  model.numberLabel = "";
                  model.isVoopee = false;
                }
              } catch (NullPointerException e) {
                e.printStackTrace();
              }
            }
          } else {
            if (contactModel == null) {
              contactModel = new ContactModel();
            }
            contactModel.number = address;
            contactModel.name = address;
            contactModel.isVoopee = checkVoopeeContact(contactOrGroupId);
            contactModel.numberType = -1;
            contactModel.numberLabel = "";
          }

          // A new thread takes the contact's name (unless it is empty or "null") and the stored
          // unread count, where -1 becomes 0. nativeThreadId -1 marks it as having no native
          // history.
          if (messageThread == null) {
            messageThread = new MessageThread();
            messageThread.address = address;
            messageThread.name = !TextUtils.isEmpty(contactModel.name) && !contactModel.name.equals("null")
                ? contactModel.name : contactModel.number;
            messageThread.numberType = contactModel.numberType;
            messageThread.isGroup = false;
            MessageThread thread = messageThread;
            NCEMessageServiceImpl.getInstance();
            thread.unreadCount = NCEMessageServiceImpl.getUnreadCount(contactOrGroupId, null);
            messageThread.nativeThreadId = -1;
            new StringBuilder("__messageThread.getUnreadCount()::").append(messageThread.unreadCount);
            if (messageThread.unreadCount == -1) {
              messageThread.unreadCount = 0;
            }
          }

          if (messageThread != null) {
            new StringBuilder("after states (setSingleContact) :: messageThread.getAddresses():")
                .append(messageThread.address).append("; ").append(contactModel);
          }

          if (messageThread != null) {
            // With native history, the first page comes from the native store through
            // loadMoreMessages; otherwise the local page loads through restartSync.
            if (messageThread.nativeThreadId > 0) {
              hasLocalThreads = true;
              isLoadingMore = false;
              loadMoreMessages();
            } else {
              hasLocalThreads = false;
              restartSync();
            }
          } else {
            NCEMessageServiceImpl.getInstance();
            String where = contactOrGroupId;
            if (NCEMessageServiceImpl.hasRows(NCEDatabase.getDatabase()
                .rawQuery("select native_thread_id from sms where " + StringUtils.addressWhereClause(where, null)
                    + " and group_id is null AND native_thread_id > 0 order by native_thread_id limit 1", null))) {
              hasLocalThreads = true;
              isLoadingMore = false;
              loadMoreMessages();
            } else {
              hasLocalThreads = false;
              restartSync();
            }
          }

          // The text area shows again after 100 ms when forwarding; otherwise it shows as soon as
          // the queue reaches it.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (llCantReply != null) {
                llCantReply.setVisibility(View.GONE);
              }
              if (textAreaBar != null) {
                textAreaBar.setVisibility(View.VISIBLE);
              }
            }
          }, pendingForwarding ? 100L : 0L);

          boolean matches = numericPattern.matcher(Utils.stripFormatting(contactOrGroupId)).matches();

          if (TextUtils.isEmpty(contactOrGroupId)) {
            SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624521));
          } else {
            // Sendable requires a numeric address other than the fixed resource string, and
            // composeState then becomes 1.
            isSendable = true;
            if (matches && !contactOrGroupId.trim()
                .equals(VoopeeApplication.getAppContext().getString(2131624675).replace("+", ""))) {
              composeState = 1;
            } else {
              isSendable = false;
            }

            loadAvatar(contactModel.number != null ? contactModel.number : address);

            if (contactModel != null && titleView != null && (messageThread == null || !messageThread.isGroup)) {
              TextView view = titleView;
              CharSequence title;
              if (!TextUtils.isEmpty(contactModel.name) && !contactModel.name.equals("null")) {
                String name = contactModel.name.toString();
                titleView.getTextSize();
                title = ContactManager.parseName(name);
              } else {
                title = contactModel.number;
              }
              view.setText(title);
            }

            if (PhoneUtils.getTypeLabel(contactModel.numberType).equals(StringUtils.getString(2131624948))) {
              updateRecipientLabel();
            } else if (recipientsView != null) {
              recipientsView.setVisibility(View.VISIBLE);
            }

            updateHeader();
            updateTifVisibility();

            long upTime = SystemClock.uptimeMillis() / 1000L;
            new StringBuilder("Time taken: ").append(upTime - loadStartTime).append(" s.");
          }
        }
      });
    }
  }

  /**
   * tifLinearLayout shows for numeric addresses. For a single number without a group, it also
   * requires the view to be sendable or the recipient valid. Non-numeric addresses hide it.
   */
  private void updateTifVisibility() {
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && tifLinearLayout != null) {
      String address2check = getCurrentAddress();
      new StringBuilder("getCurrentAddress()::").append(address2check).append(" messageThread.getIsSpeedSend()::")
          .append(messageThread != null ? (Object) Integer.valueOf(messageThread.isSpeedSend) : "null messageThread");
      boolean isNumeric = numericPattern.matcher(Utils.stripFormatting(address2check)).matches();

      if (!isNumeric) {
        tifLinearLayout.setVisibility(View.GONE);
      } else if (TextUtils.isEmpty(getCurrentGroupId()) && (messageThread == null || messageThread.groupId == null)
          && !address2check.contains(";")) {
        if (!isSendable && !isValidRecipient()) {
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                tifLinearLayout.setVisibility(View.GONE);
              }
            });
          }
        } else {
          tifLinearLayout.setVisibility(View.VISIBLE);
        }
      } else if (!isNumeric && (address2check == null || address2check.equals(
          HalfPriceAndroidClientActivity.getInstance().getString(2131624675).replace("+", "")))) {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              tifLinearLayout.setVisibility(View.GONE);
            }
          });
        }
      } else {
        tifLinearLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Shows a group's members. It posts groupContactsRunnable, which sets the subtitle, restarts the
   * sync and sets the send state (none when the mapping is empty). It then builds the display list
   * and recipientAddresses, and posts the formatted subtitle, the tag and the header update.
   */
  public final void setGroupContacts(final Map<String, Object[]> phoneIdToNameNumberContactIdMappings) {
    if (recipientsView == null) {
      messagesManager.updateToolbar();
    }

    if (mainActivity != null && rootView != null && messageThread == null && recipientsView == null) {
      bindActivityViews(mainActivity);
    }

    groupContactsRunnable = new Runnable() {
      @Override
      public void run() {
        new StringBuilder("setGroupContacts :: ").append(phoneIdToNameNumberContactIdMappings.size());

        if (messageThread != null && recipientsView != null) {
          new StringBuilder("after states (setGroupContacts) :: messageThread.getAddresses(): ")
              .append(messageThread.address).append("; messageThread.getUnreadCount(): ")
              .append(messageThread.unreadCount).append("; messageThread.getGroupId(): ")
              .append(messageThread.groupId).append("; messageThread.getIsSpeedSend(): ")
              .append(messageThread.isSpeedSend).append("; messageThread.getAdmin(): ")
              .append(messageThread.admin);
          recipientsView.setText(messageThread.address);
        }

        restartSync();

        isSendable = true;
        composeState = 1;

        if (phoneIdToNameNumberContactIdMappings.size() == 0) {
          isSendable = false;
          composeState = 0;
        }
      }
    };

    if (uiHandler != null) {
      uiHandler.post(groupContactsRunnable);
    }
    final StringBuilder addresses = new StringBuilder();
    final StringBuilder originalAddresses = new StringBuilder();
    recipientAddresses = new ArrayList<>();
    new StringBuilder("phoneIdToNameNumberContactIdMappings.size() ::")
        .append(phoneIdToNameNumberContactIdMappings.size());
    // Each member adds its number to recipientAddresses and an entry ending in '\0' to the display
    // list. A member with a positive GSM flag shows its name unless its number is under 3 chars;
    // others show the number. Ann with flag 1 and "0918" with flag 0 give "Ann\0" followed by
    // "0918\0". A value of the wrong shape is caught and ends the loop.
    try {
      for (Map.Entry<String, Object[]> contact : phoneIdToNameNumberContactIdMappings.entrySet()) {
        String name = String.valueOf(contact.getValue()[0]);
        String number = String.valueOf(contact.getValue()[1]);
        int hasGSMNumber = (Integer) contact.getValue()[2];
        String id = contact.getKey();
        if (!TextUtils.isEmpty(number)) {
          originalAddresses.append(number);
          originalAddresses.append(";");

          new StringBuilder("setGroupContacts :: looping ").append(name).append(" : ").append(number).append(" : ")
              .append(id).append(" : ").append(hasGSMNumber);

          if (hasGSMNumber != -1 && hasGSMNumber > 0) {
            if (number.length() < 3) {
              addresses.append(number);
            } else {
              addresses.append(name);
            }
            recipientAddresses.add(number);
          } else {
            addresses.append(number);
            recipientAddresses.add(number);
          }

          addresses.append("\0");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The trailing '\0' is cut off before the list is split.
          if (messageThread != null && messageThread.isGroup && !TextUtils.isEmpty(addresses.toString().trim())
              && addresses.length() - 1 > 0) {
            new StringBuilder("\t").append(addresses.toString().substring(0, addresses.length() - 1).trim());

            String[] contacts = addresses.toString().substring(0, addresses.length() - 1).trim().split("\0");

            String prefix;
            if (messageThread != null) {
              // Active mode-0 groups get a prefix: one resource string and a comma for several
              // members, or two resource strings joined by spaces for one member; other groups get
              // none. A cached recipients string, keyed by the thread address, replaces the
              // formatted list after the prefix.
              if (messageThread.isSpeedSend == 0 && messageThread.isDisabled == 0) {
                prefix = contacts.length > 1 ? StringUtils.getString(2131624594) + ", "
                    : StringUtils.getString(2131624594) + " " + StringUtils.getString(2131624043) + " ";
              } else {
                prefix = "";
              }
            } else {
              prefix = StringUtils.getString(2131624594) + ", ";
            }

            String addressesString = prefix + SmsMmsUtils.formatContactNames(
                addresses.toString().substring(0, addresses.length() - 1).trim());

            if (recipientsView != null) {
              String cached = MessagesCache.getInstance().recipientsCache
                  .get(messageThread != null && messageThread.address != null ? messageThread.address
                      : addresses.toString().substring(0, addresses.toString().length() - 1).trim());
              recipientsView.setText(ContactManager.getInstance()
                  .parseNameWithSize(cached == null ? addressesString : prefix + cached, Utils.dpToPx(12)));
            }

            TextView view;
            String tag;
            // recipientsView's tag holds the address that the confirm dialog sends to.
            if (messageThread != null && messageThread.groupName != null) {
              view = recipientsView;
              tag = messageThread.address;
            } else {
              view = recipientsView;
              tag = addresses.length() > 2
                  ? addresses.toString().substring(0, addresses.toString().length() - 2).trim()
                  : addresses.toString().trim();
            }
            view.setTag(tag);
            sendButton.setClickable(true);
            addresses.setLength(0);
            originalAddresses.setLength(0);
          }
          updateGroupHeader();
        }
      });
    }
    updateHeader();

    long upTime = SystemClock.uptimeMillis() / 1000L;
    new StringBuilder("Time taken: ").append(upTime - loadStartTime).append(" s.");
  }

  /**
   * Captures the group id, mode and address now, and reads the compose text on SaveDraftThread; an
   * empty group id is stored as null.
   */
  public final synchronized void saveDraft() {
    isDraftSaving = true;

    final String id = messageThread != null ? messageThread.groupId : "";
    final int speedSend = messageThread != null ? messageThread.isSpeedSend : 0;
    final String addresses = getCurrentAddress();
    new Thread(new Runnable() {
      @Override
      public void run() {
        String text = composeMessage != null ? composeMessage.getText().toString() : "";
        NCEMessageServiceImpl.getInstance()
            .saveDraft(addresses, TextUtils.isEmpty(id) ? null : id, text, speedSend);
      }
    }, "SaveDraftThread").start();
  }

  /**
   * Saves the recipient screen's text as the draft of a one-to-one or several-number address, on
   * the caller's thread; the draft is kept whether or not that screen is being removed.
   */
  public final void saveDraft(String address, String text, boolean removing) {
    NCEMessageServiceImpl.getInstance().saveDraft(address, null, text, 0);
  }

  /**
   * Runs only for one-to-one threads. A known contact with an id uses its Contacts content URI.
   * Otherwise an address containing "voopee" is passed as itself, and any other address passes
   * "-2L". Any exception falls back to those two choices. The mute icon follows the thread's mute
   * duration.
   */
  public final void loadAvatar(String data) {
    if (headerAvatarView != null && TextUtils.isEmpty(getCurrentGroupId())) {
      String number = StringUtils.normalizeNumber(data);
      int size = (int) VoopeeApplication.getAppContext().getResources().getDimension(2131166056);
      try {
        String contactId;
        if (ContactDetailsManager.hasContact(number) && ContactDetailsManager.hasContactId(number)) {
          contactId = ContactDetailsManager.getContactId2(number);
        } else {
          contactId = "-1";
        }

        if (contactId != null && !contactId.equals("-1L") && !contactId.equals("-1")) {
          String uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId))
              .toString();
          AvatarManager.setAvatarImage(avatarView, uri, contactId, size, size, false);
        } else if (number.toLowerCase().contains("voopee")) {
          AvatarManager.setAvatarImage(avatarView, number, "-1L", size, size, false);
        } else {
          AvatarManager.setAvatarImage(avatarView, "-2L", "-1L", size, size, false);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (number.toLowerCase().contains("voopee")) {
          AvatarManager.setAvatarImage(avatarView, number, "-1L", size, size, false);
        } else {
          AvatarManager.setAvatarImage(avatarView, "-2L", "-1L", size, size, false);
        }
      }
      if (messageThread != null && messageThread.muteDuration > 0L) {
        muteIcon.setVisibility(View.VISIBLE);
      } else {
        muteIcon.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the subtitle of a one-to-one thread to a lowercase number label. The type comes from the
   * contact's number type for all-digit numbers, and is -1 otherwise. The label is the contact's
   * own or the type's. When the type's label equals a fixed resource string, the label is shown;
   * otherwise a known voopeeStatus entry shows "voopee", and the label is shown if there is none.
   */
  public final void updateRecipientLabel() {
    int type = -2;
    if (recipientsView != null && TextUtils.isEmpty(getCurrentGroupId())) {
      String recipient = getCurrentAddress();
      if (ContactManager.getInstance() != null && ContactManager.getInstance().contactInfos != null
          && recipient != null) {
        ContactInfo contactInfo = ContactManager.getInstance().contactInfos.get(StringUtils.normalizeNumber(recipient));
        if (contactInfo != null) {
          try {
            if (StringUtils.normalizeNumber(recipient).matches("-?\\d+")) {
              if (contactInfo.getNumberType() != null) {
                type = Integer.valueOf(contactInfo.getNumberType());
              }
            } else {
              type = -1;
            }
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        } else {
          type = -1;
        }

        String label;
        if (contactInfo != null && contactInfo.getNumberLabel() != null) {
          label = contactInfo.getNumberLabel();
        } else {
          label = PhoneUtils.getTypeLabel(type);
        }

        if (!PhoneUtils.getTypeLabel(type).equals(StringUtils.getString(2131624948))) {
          if (ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(recipient)) != null) {
            recipientsView.setText("Voopee".toLowerCase());
          } else {
            recipientsView.setText(label.toLowerCase());
          }
        } else {
          recipientsView.setText(label.toLowerCase());
        }

        if (label != null && !label.equals("Voopee")) {
          if (PhoneUtils.getTypeLabel(type).equals(StringUtils.getString(2131624948))) {
            if (!TextUtils.isEmpty(label)) {
              recipientsView.setText(label.toLowerCase());
              return;
            }
            recipientsView.setText(PhoneUtils.getTypeLabel(type).toLowerCase());
            return;
          }
          if (ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(recipient)) == null) {
            if (!TextUtils.isEmpty(label)) {
              recipientsView.setText(label.toLowerCase());
              return;
            }
            recipientsView.setText(PhoneUtils.getTypeLabel(type).toLowerCase());
            return;
          }
        }
        recipientsView.setText("Voopee".toLowerCase());
      }
    }
  }

  /**
   * Sets hasUnread, and shows the popup (hiding the scroll-down button) only when the last fully
   * visible row is more than two from the end. With 50 rows, position 47 shows it; 48 and 49 do
   * not.
   */
  public final void showUnreadPopup() {
    boolean show = true;
    hasUnread = true;
    if (unreadPopUp != null && layoutManager != null && threadAdapter != null
        && layoutManager.findLastCompletelyVisibleItemPosition() != threadAdapter.getItemCount() - 1) {
      if (layoutManager != null && threadAdapter != null) {
        if (layoutManager.findLastCompletelyVisibleItemPosition() >= threadAdapter.getItemCount() - 2) {
          show = false;
        }
      } else {
        show = false;
      }
      if (show) {
        unreadPopUp.setVisibility(View.VISIBLE);
        fabScrollUp.hide();
      }
    }
  }

  /**
   * Shows the layout. Then, only on page 3 with an open thread, an address or group, and flagG
   * set, it clears the unread state and popup, and marks the thread read on a new thread when the
   * store has unread messages.
   */
  public final void markThreadRead() {
    if (HalfPriceAndroidClientActivity.getInstance() != null
        && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
      showSmsLayout();
    }
    new StringBuilder("NCEMessageServiceImpl.getInstance() != null:: ")
        .append(NCEMessageServiceImpl.getInstance() != null);
    final String currentAddress = getCurrentAddress();
    new StringBuilder("HalfPriceAndroidClientActivity.getInstance().getState():: ")
        .append(HalfPriceAndroidClientActivity.getInstance().currentPage);
    new StringBuilder("messagesManager.getState():: ").append(messagesManager.state);
    if (NCEMessageServiceImpl.getInstance() != null
        && (currentAddress != null && !currentAddress.equals("") || getCurrentGroupId() != null)
        && HalfPriceAndroidClientActivity.flagG
        && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && SmsMmsUtils.isThreadOpen()) {
      hasUnread = false;

      if (messageThread != null && messageThread.unreadCount > 0) {
        messageThread.unreadCount = 0;
      }

      if (unreadPopUp != null) {
        unreadPopUp.setVisibility(View.GONE);
      }

      if (SmsMmsUtils.hasUnreadMessages(getCurrentAddress(), getCurrentGroupId(),
          !TextUtils.isEmpty(getCurrentGroupId()))) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            NCEMessageServiceImpl.getInstance().markAsRead(currentAddress, getCurrentGroupId(), "");
          }
        }).start();
      }
    }
  }

  /**
   * Scrolls to the first unread row: with 40 rows and 5 unread it goes to 35, with none to 39. It
   * repeats the scroll after layout and then sets stackFromEnd off when the last visible row ends
   * within the list's height or there is at most one child, and on otherwise.
   */
  public final void scrollToUnreadPosition(final boolean runInThread) {
    int unreadCount = 0;
    if (smsThreadDetailsListView != null) {
      layoutManager.setStackFromEnd(false);

      if (messageThread != null && messageThread.unreadCount > 0) {
        unreadCount = messageThread.unreadCount;
      }
      if (unreadCount > 0) {
        showUnreadPopup();
      }
      new StringBuilder("unreadTopOffset::").append(unreadOffset).append(" unreadLastPosition::")
          .append(unreadPosition).append(" isNewlyOpened::").append(isNewlyOpened)
          .append(" goToGroupDetails::").append(goToGroupDetails);
      // Coming back from the group screen with unread messages restores the saved position
      // instead.
      if (unreadCount > 0 && goToGroupDetails) {
        layoutManager.scrollToPositionWithOffset(unreadPosition, unreadOffset);
      } else {
        smsThreadDetailsListView.scrollToPosition(threadAdapter.getItemCount() - (unreadCount == 0 ? 1 : unreadCount));
      }

      smsThreadDetailsListView.post(new Runnable() {
        @Override
        public void run() {
          layoutManager.setStackFromEnd(false);
          int count;
          if (messageThread != null && messageThread.unreadCount > 0) {
            count = messageThread.unreadCount;
          } else {
            count = 0;
          }
          if (count > 0 && goToGroupDetails) {
            layoutManager.scrollToPositionWithOffset(unreadPosition, unreadOffset);
            goToGroupDetails = false;
          } else {
            smsThreadDetailsListView.scrollToPosition(threadAdapter.getItemCount() - (count == 0 ? 1 : count));
          }

          int last = layoutManager.findLastVisibleItemPosition();
          int first = layoutManager.findFirstVisibleItemPosition();

          // When no row is visible yet, the layout listener scrolls to the end later.
          if (last == -1) {
            needsScrollFix = true;
          }

          new StringBuilder("last item ").append(threadAdapter.getItemCount() - 1);
          new StringBuilder("listview height ").append(smsThreadDetailsListView.getHeight());
          int visibleRange = last - first;
          new StringBuilder("listview child count ").append(smsThreadDetailsListView.getChildCount());
          new StringBuilder("listview count ").append(threadAdapter.getItemCount());

          if (visibleRange >= 0 && visibleRange < threadAdapter.getItemCount()) {
            View wantedView = smsThreadDetailsListView.getChildAt(visibleRange);
            if (wantedView != null) {
              new StringBuilder("listview wantedView bottom ").append(wantedView.getBottom());
              if ((smsThreadDetailsListView.getChildCount() <= 1
                  || wantedView.getBottom() <= smsThreadDetailsListView.getHeight())
                  && (smsThreadDetailsListView.getChildCount() <= 1
                  || wantedView.getBottom() <= smsThreadDetailsListView.getHeight())) {
                layoutManager.setStackFromEnd(false);
              } else {
                layoutManager.setStackFromEnd(true);
              }
            } else {
              layoutManager.setStackFromEnd(true);
            }

            if (isFirstLoad) {
              isFirstLoad = false;
            }

            if (runInThread) {
              new StringBuilder("messageThread.getUnreadCount()::")
                  .append(messageThread != null ? (Object) Integer.valueOf(messageThread.unreadCount) : "-1");
              new StringBuilder("hasUnread::").append(hasUnread);
              new StringBuilder("unreadPopUp.getVisibility()::").append(unreadPopUp.getVisibility());
              // Marks the thread read only when the last row is visible and the popup is not
              // showing on a fresh opening.
              if (smsThreadDetailsListView != null && last >= threadAdapter.getItemCount() - 1
                  && (unreadPopUp.getVisibility() != View.VISIBLE || !isNewlyOpened)
                  && (hasUnread || messageThread != null && messageThread.unreadCount >= 0)) {
                markThreadRead();
              }
            }

            // The first pass after opening clears the thread's notification, by group id or by
            // address.
            if (isNewlyOpened) {
              SmsMmsUtils.clearThreadNotification(messageThread != null && messageThread.groupId != null
                      ? messageThread.groupId : getCurrentAddress(),
                  messageThread != null && TextUtils.isEmpty(messageThread.groupId));
              isNewlyOpened = false;
            }
          }
        }
      });
    }
  }

  /**
   * On the UI thread, undoes the hiding done by handleActivityResult: the compose box, action bar
   * and bottom bar return. The manager goes back to state 2 unless it is in one of the listed
   * states, or in state 8 while the media chooser is active.
   */
  public final void restoreComposeState() {
    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (getView() != null && getView().findViewById(2131297436) != null) {
          getView().findViewById(2131297436).setClickable(false);
        }

        if (mmsPreviewFragment == null) {
          HalfPriceAndroidClientActivity.getInstance().refreshToolbar();
        }

        if (composeMessage != null) {
          composeMessage.setVisibility(View.VISIBLE);
          composeMessage.setEnabled(true);
          composeMessage.setFocusable(true);
        }

        if (mainActivity != null && mainActivity.toolbarManager.actionBarView != null) {
          mainActivity.toolbarManager.actionBarView.setVisibility(View.VISIBLE);
        }

        if (!HalfPriceAndroidClientActivity.getInstance().isAnchored && bottomBar != null) {
          showBottomBar();
        }

        if (messagesManager != null && messagesManager.state != 4 && messagesManager.state != 6
            && messagesManager.state != 14 && messagesManager.state != 7
            && messagesManager.state != 13 && messagesManager.state != 16
            && messagesManager.state != 15
            && (messagesManager.state != 8 || !com.obladex.mediachooser.activity.HomeScreenMediaChooser.isActive)) {
          messagesManager.state = 2;
        }
      }
    });
  }

  /**
   * Opens the chooser for a single sticker image with request 17; if the fragment cannot start it,
   * the activity does.
   */
  public final void openStickerPicker() {
    BitmapUtils.isLoading = true;
    HomeScreenMediaChooser.selectedBucket = null;
    Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), HomeScreenMediaChooser.class);
    intent.putExtra("isBucket", true);
    intent.putExtra("loadAll", false);
    try {
      startActivityForResult(intent, 17);
    } catch (IllegalStateException e) {
      HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 17);
    }
  }

  /**
   * With an empty adapter both sides are -1 (RecyclerView.NO_POSITION), so an empty list counts as
   * being at the last row.
   */
  public final boolean isLastItemVisible() {
    return layoutManager != null && threadAdapter != null
        && layoutManager.findLastCompletelyVisibleItemPosition() == threadAdapter.getItemCount() - 1;
  }

  /**
   * Valid means at least 3 digits after cleaning, a valid number, and not the fixed resource
   * string. The result is also written to isSendable.
   */
  public final boolean isValidRecipient() {
    String recipient = getCurrentAddress();
    boolean valid;
    if (StringUtils.cleanNumber(recipient).length() >= 3 && StringUtils.isValidNumber(recipient.trim())
        && !recipient.equals(VoopeeApplication.getAppContext().getString(2131624675).replace("+", ""))) {
      valid = true;
    } else {
      valid = false;
    }
    isSendable = valid;
    return valid;
  }

  /**
   * Every call creates a new StickerDialog; the previous one is handed to the activity's
   * stickerDialog field first.
   */
  public final void showStickers() {
    ensureCoolBarDialog();
    if (stickerDialog != null) {
      HalfPriceAndroidClientActivity.getInstance().stickerDialog = stickerDialog;
    }
    stickerDialog = StickerDialog.newInstance();
    stickerDialog.setCallBack(this);

    if (!stickerDialog.isDialogShowing()) {
      stickerDialog.show(getChildFragmentManager(), "coolbar");
    }
  }

  @Override
  public final void onStickerGroupViewed() {
    updateStickerBadge();
  }

  /**
   * The badge shows when the settings flag new stickers and this is not a fresh sign-up, or when
   * the local data source counts any new stickers.
   */
  private void updateStickerBadge() {
    StickersLocalDataSource stickerDataSource = StickersLocalDataSource.Companion.getInstance(getContext());
    HalfPriceAndroidClientActivity.getInstance();
    boolean newFreshSignUp = Prefs.getBoolean2("newsFreshSignUP");
    HalfPriceAndroidClientActivity.getInstance();
    if (NceAppSettings.Messaging.hasNewStickers() && !newFreshSignUp || stickerDataSource.countNewStickers() > 0) {
      badge.setVisibility(View.VISIBLE);
    } else {
      badge.setVisibility(View.GONE);
    }
  }

  public final StickerDialog getStickerDialog() {
    if (stickerDialog == null) {
      stickerDialog = StickerDialog.newInstance();
    }
    return stickerDialog;
  }

  public final void ensureCoolBarDialog() {
    if (coolBarDialog == null) {
      try {
        coolBarDialog = CoolBarDialog.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("type", StringUtils.getString(2131625232));
        coolBarDialog.setArguments(bundle);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      HalfPriceAndroidClientActivity.getInstance().coolBarDialogRight = coolBarDialog;
    }
  }

  /**
   * Receives loaded rows. After Load more it keeps the reading position; otherwise it shows the
   * rows and, on the first load, scrolls to the unread position.
   */
  @Override
  public final void onMessagesLoaded(final List<Message> messages) {
    new StringBuilder("onMessageLoaded cachedMessages size::").append(messages.size());
    new StringBuilder("onMessageLoaded isBtnLoadMorePressed::").append(isLoadMorePressed);
    this.messages = messages;

    smsThreadDetailsListView.setHasFixedSize(true);
    smsThreadDetailsListView.setItemViewCacheSize(messages.size());

    if (isLoadMorePressed) {
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            if (messageCursor != null) {
              new StringBuilder("syncUpdate:: query.getCount():: ").append(messageCursor.getCount());
              new StringBuilder("syncUpdate:: mThreadRecyclerAdapter.getItemCount():: ")
                  .append(threadAdapter.getItemCount());

              // The added rows are the cursor count minus the rows already shown; fewer than 30
              // means this was the last page, so isNativeLoad stops offering more. The same row
              // stays in place: with 30 rows shown and the first visible at 0, offset -12 px, a
              // result of 60 scrolls to row 30 at -12 px.
              if (messageCursor.getCount() > threadAdapter.getItemCount()) {
                int increment = messageCursor.getCount() - threadAdapter.getItemCount();
                if (increment < 30) {
                  isNativeLoad = true;
                }

                threadAdapter.setMessages(messages);
                smsThreadDetailsListView.setVisibility(View.VISIBLE);
                smsThreadDetailsListView.setHasFixedSize(true);
                smsThreadDetailsListView.setItemViewCacheSize(messages.size());

                if (smsThreadDetailsListView.getAdapter() == null
                    || smsThreadDetailsListView.getAdapter() != null
                    && !smsThreadDetailsListView.getAdapter().equals(threadAdapter)) {
                  smsThreadDetailsListView.setLayoutManager(layoutManager);
                  smsThreadDetailsListView.setAdapter(threadAdapter);
                }

                new StringBuilder("lastPosition:: ").append(lastPosition);
                new StringBuilder("cur mThreadRecyclerAdapter.getItemCount():: ").append(threadAdapter.getItemCount());

                if (layoutManager != null && lastPosition != -1) {
                  layoutManager.scrollToPositionWithOffset(increment + lastPosition, lastOffset);
                  lastPosition = -1;
                }
              } else {
                // With no new rows, a message shows and paging stops.
                SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624854));
                isNativeLoad = true;
                threadAdapter.notifyDataSetChanged();
              }

              progressLoadMore.setVisibility(View.GONE);
              buttonLoadMore.setText(StringUtils.getString(2131624571));
              layoutLoadMore.setVisibility(View.GONE);
              isLoadMorePressed = false;
              isLoadingMore = false;
            }
          }
        });
      }
    } else {
      if (mainActivity != null && rootView != null && titleView == null) {
        bindActivityViews(mainActivity);
      }
      getCurrentAddress();
      new StringBuilder("SMS loader:: data size: ")
          .append(messageCursor == null ? "0" : (Object) Integer.valueOf(messageCursor.getCount()));

      // Fewer than 30 rows means nothing older remains to load.
      if (messageCursor != null && messageCursor.getCount() < 30) {
        layoutLoadMore.setVisibility(View.GONE);
      }

      if (uiHandler == null) {
        uiHandler = new Handler();
      }

      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          threadAdapter.setMessages(messages);
          smsThreadDetailsListView.setVisibility(View.VISIBLE);

          if (smsThreadDetailsListView.getAdapter() == null
              || smsThreadDetailsListView.getAdapter() != null
              && !smsThreadDetailsListView.getAdapter().equals(threadAdapter)) {
            smsThreadDetailsListView.setLayoutManager(layoutManager);
            smsThreadDetailsListView.setAdapter(threadAdapter);
          }

          if (isFirstLoad) {
            scrollToUnreadPosition(true);
          }
        }
      });

      if (SmsObserver.needsReload) {
        SmsObserver.needsReload = false;
      }
    }
  }

  /**
   * Shown on uiHandler's thread as a type 31 dialog with two buttons.
   */
  public final void showInvalidRecipientDialog() {
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
              .setDialogType(31);
          GenericMaterialDialog.title = "";
          dialog.positiveText = StringUtils.getString(2131623986).toUpperCase();
          dialog.negativeText = StringUtils.getString(2131625288).toUpperCase();
          dialog.setMessage(StringUtils.getString(2131625217)).show();
        }
      });
    }
  }

  /**
   * Needs a non-null thread. A group id containing letters, with an invite code, reconnects the
   * room named from the address (';' as '_') under a progress dialog and a 30-second timer. A
   * numeric group id is only marked connected.
   */
  private void startSpeedChatSend() {
    if (messageThread.groupId != null && messageThread.groupId.matches(".*[a-zA-Z]+.*")
        && messageThread.inviteCode != null) {
      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                StringUtils.getString(2131624750), true, false);
            progressDialog.setCancelable(false);

            sendTimer = new CountDownTimer(30000L, 1000L) {
              @Override
              public final void onFinish() {
                dismissSendProgress();
                SnackBarManager.show(smsThreadDetailsListView, StringUtils.getString(2131624121));
              }

              @Override
              public final void onTick(long millisUntilFinished) {
                new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
              }
            };
            sendTimer.start();
          }
        }
      });

      NCESpeedChatServiceImpl.getInstance();
      NCESpeedChatServiceImpl.reconnectRoom(getCurrentAddress().replace(";", "_"));
    } else if (messageThread.groupId != null && messageThread.groupId.matches("\\d+")) {
      messageThread.connectionState = 1;
    }
  }

  /**
   * Ends any pending room request: clears the flag, cancels the timer, closes the dialog unless
   * the activity is finishing, and removes the room transaction keyed by the current address.
   */
  public final void dismissSendProgress() {
    isSpeedChatRequested = false;
    if (sendTimer != null) {
      sendTimer.cancel();
      sendTimer = null;
    }

    try {
      if (progressDialog != null && progressDialog.isShowing()
          && !HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
        progressDialog.dismiss();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (SipManager.getInstance() != null && HalfPriceService.localProfile != null) {
      HalfPriceService.localProfile.getRoomTransactionMap().remove(SmsMmsUtils.toRoomKey(getCurrentAddress()));
    }
  }

  /**
   * Parses emoticons in a name and caches the result under the raw name; callers check that cache
   * before parsing again.
   */
  public static CharSequence parseEmoticons(String original) {
    CharSequence cs = EmoticonParser.parse(original,
        VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[2]);
    MessagesCache.getInstance().groupNameCache.put(original, cs);
    return cs;
  }

  /**
   * Returns 0 when there is no thread.
   */
  public final int getMessageSendMode() {
    return messageThread != null ? messageThread.isSpeedSend : 0;
  }

  public final MessageThread getMessageThread() {
    return messageThread;
  }

  /**
   * Queries on the caller's thread and binds on the UI thread. The first time it builds the
   * adapter; later it swaps in the new cursor. A closed cursor or an unbound list skips binding.
   */
  public final synchronized void loadRecentEmoticons() {
    final Cursor recentEmoticons = RecentEmoticonsTable.getRecentEmoticons();

    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!recentEmoticons.isClosed() && HalfPriceAndroidClientActivity.getInstance() != null
            && recentEmoticons != null && emoticonList != null) {
          if (emoticonAdapter == null) {
            emoticonAdapter = new EmoticonsOnCoolBarAdapter(HalfPriceAndroidClientActivity.getInstance(),
                recentEmoticons, composeMessage, emoticonTouchListener);
            emoticonList.removeAllViewsInLayout();
            emoticonList.setAdapter(emoticonAdapter);
          } else {
            emoticonAdapter.changeCursor(recentEmoticons);
            emoticonList.setAdapter(emoticonAdapter);
          }
        }
      }
    });
  }

  public final MMSPreviewFragment getMMSPreviewFragment() {
    return mmsPreviewFragment;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
  }

  /**
   * Loads one page of the open thread from the local store. Native loads ask for all rows.
   * Otherwise the limit is 30, or the current count when it is above 30, plus one after a send or
   * receive: 45 rows after a send ask for 46, and 20 rows without one ask for 30. An invalid URI
   * is caught.
   */
  private void loadSmsPage() {
    new StringBuilder("SMS loader:: receivedOrSentSms:: ").append(receivedOrSentSms);
    new StringBuilder("SMS loader:: current thread count:: ")
        .append(threadAdapter != null ? threadAdapter.getItemCount() : 0);
    new StringBuilder("SMS loader:: current contact:: ").append(contactModel);
    new StringBuilder("SMS loader:: receivedOrSentSms:: ").append(receivedOrSentSms);
    new StringBuilder("SMS loader:: current thread count:: ")
        .append(threadAdapter != null ? threadAdapter.getItemCount() : 0);
    if (messageThread != null) {
      new StringBuilder("SMS loader:: messageThread.isGroup():: ").append(String.valueOf(messageThread.isGroup))
          .append(", messageThread.getGroupId():: ").append(messageThread.groupId)
          .append(", messageThread.getGroupName():: ").append((Object) messageThread.groupName)
          .append(", messageThread.getAddresses():: ").append(messageThread.address);
    }

    ph.privivex.nce.model.Callback callback = new ph.privivex.nce.model.Callback() {
      @Override
      public final void onResult(Object result) {
        Cursor cursor = (Cursor) result;
        if (messageCursor != null) {
          messageCursor.close();
        }
        messageCursor = cursor;
        NCEMessagesImpl.getInstance().loadMessages(cursor);
        if (SmsObserver.needsReload) {
          SmsObserver.needsReload = false;
        }
      }
    };

    try {
      if (messageThread == null || !messageThread.isGroup) {
        if (isNativeLoad) {
          NCEMessageServiceImpl.getInstance().query(callback, NCEMessagingContract.Sms.smsAllUri,
              StringUtils.addressSelection(getCurrentAddress()) + " and group_id is null", null);
        } else {
          NCEMessageServiceImpl.getInstance().query(callback, NCEMessagingContract.Sms.smsLimitedUri,
              StringUtils.addressSelection(getCurrentAddress()) + " and group_id is null",
              receivedOrSentSms
                  ? threadAdapter != null && threadAdapter.getItemCount() > 30
                  ? String.valueOf(threadAdapter.getItemCount() + 1) : "31"
                  : threadAdapter != null && threadAdapter.getItemCount() > 30
                  ? String.valueOf(threadAdapter.getItemCount()) : "30");
        }
        return;
      }
      if (isNativeLoad) {
        NCEMessageServiceImpl.getInstance().query(callback,
            Uri.withAppendedPath(NCEMessagingContract.Sms.groupAllUri, messageThread.groupId), null, null);
        return;
      }
      NCEMessageServiceImpl.getInstance().query(callback,
          Uri.withAppendedPath(NCEMessagingContract.Sms.groupLimitedUri, messageThread.groupId), null,
          receivedOrSentSms
              ? threadAdapter != null && threadAdapter.getItemCount() > 30
              ? String.valueOf(threadAdapter.getItemCount() + 1) : "31"
              : threadAdapter != null && threadAdapter.getItemCount() > 30
              ? String.valueOf(threadAdapter.getItemCount()) : "30");
    } catch (BaseContentProvider.IllegalContentUriException e) {
      e.printStackTrace();
    }
  }

  /**
   * Vertical and not reversed. smoothScrollToPosition uses the top-snapping scroller, so the
   * target row ends at the top of the list.
   */
  public class SmoothScrollLayoutManager extends LinearLayoutManager {

    public SmoothScrollLayoutManager(Context context) {
      super(context, VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }

    /**
     * Predictive item animations are off, so layout works only from the current adapter state.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
      return false;
    }

    // Swallows an IndexOutOfBoundsException the layout manager can throw while the
    // adapter data changes before the list is notified.
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
      try {
        super.onLayoutChildren(recycler, state);
      } catch (IndexOutOfBoundsException e) {
      }
    }

    /**
     * Snaps the target row to the start of the list; the scroll direction comes from the outer
     * layout manager.
     */
    class TopSnappedSmoothScroller extends LinearSmoothScroller {
      public TopSnappedSmoothScroller(Context context) {
        super(context);
      }

      @Override
      public PointF computeScrollVectorForPosition(int targetPosition) {
        return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
      }

      @Override
      protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
      }
    }
  }
}
