/*
 * Supplies the pages of the picker dialog's ViewPager and routes what the user picks on them. Page
 * 0 is an image-search page when its item is the empty string. Every other page shows either a
 * placeholder view (String item) or a grid of stickers or emoticons (List item). A tap sends the
 * choice to MoodsPostActivity, inserts an emoticon into the dialog's input field, or sends it
 * through the current compose view as plain text, MMS, or into a room. Which of these happens
 * depends on the recipient panel, the thread's groupId and sentState, and composeState.
 * selectedSticker, myStickerPath and selectedImageUrl hold the last choice, and sendToRoom reads
 * them after createRoomAndSend gets a room reply. createRoomAndSend, the room-request branches and
 * cancelPending share connecting, timeoutTimer, progressDialog and connectDialog, and
 * cancelPending ends whatever request is pending.
 */
package ph.privivex.nce.messages.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.stickers.Sticker;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.webservice.ImageSearch;
import ph.privivex.nce.webservice.NCEImageSearchWSClient;

/**
 * Acts as the pager adapter, as the text watcher of the search box and as the click listener of
 * the search and clear buttons. The last two roles only touch views bound when the search page is
 * instantiated, so onTextChanged and onClick assume that page exists.
 */
public class CoolBarPagerAdapter extends PagerAdapter implements TextWatcher, View.OnClickListener {

    /**
     * Caches a recycled search-result cell's image view so ImageAdapter.getView skips findViewById
     * when it reuses a cell.
     */
    static class ViewHolder {
        public ImageView imageView;
    }

    LayoutInflater inflater;
    Context context;
    CoolBarDialog dialog;
    /**
     * Bound only when the search page is instantiated. onTextChanged, onClick and searchImages
     * read it, so it is null until then.
     */
    public EditText searchInput;
    /**
     * One entry per page. An empty String at index 0 selects the search page, any other String
     * gives a placeholder page, and a List gives the contents of a CoolBarGridAdapter. getCount
     * returns its size.
     */
    public List<Object> items;
    /**
     * Built in the constructor for the universal image loader; the search grid below loads its
     * images through Glide instead.
     */
    DisplayImageOptions displayOptions;
    /**
     * Spinner shown while a room is requested for an existing thread. Each request path creates it
     * only if none is showing, and cancelPending dismisses it.
     */
    ProgressDialog progressDialog;

    Button searchButton;
    Button clearButton;

    /**
     * Views of the search page. searchImages, showMessage and showSearchResults move the page
     * between its loading, message and grid states by changing only visibility.
     */
    public LinearLayout messageLayout;
    LinearLayout loadingLayout;
    LinearLayout suggestionLayout;
    TextView messageText;
    GridView imageGrid;

    /**
     * The page inflated most recently by instantiateItem, of either kind. showSearchResults only
     * checks it for null.
     */
    View pageView;

    /**
     * Compared with a string resource to choose sticker behaviour (three columns, long-press
     * delete, sending) over emoticon behaviour (five columns, insertion into the input field).
     */
    String type;
    /**
     * Holds the adapter of the grid page built last. The long-click and delete-mode tap handlers
     * call notifyDataSetChanged on this field.
     */
    CoolBarGridAdapter gridAdapter;

    /**
     * Refreshed from the activity singleton's messagesManager at each sticker send.
     * createRoomAndSend and downloadAndSend receive a compose view as an argument instead.
     */
    private SMSDetailsView smsDetailsView;
    /**
     * With selectedSticker and selectedImageUrl below, holds the last pick: a MySticker file path,
     * a Sticker or a search image URL. sendToRoom checks for a Sticker first (only when no URL is
     * set), then the path, then downloads the URL.
     */
    private String myStickerPath;
    private Sticker selectedSticker;
    private String selectedImageUrl;
    /**
     * The background download started by downloadAndSend. A new one starts only when no earlier
     * one is alive, so calls made during a download are ignored.
     */
    private Thread imageThread;

    /**
     * Shown by createRoomAndSend while a room is created. connecting, set there and cleared by
     * cancelPending, makes further createRoomAndSend calls return at once.
     */
    private ProgressDialog connectDialog;
    private boolean connecting;

    /**
     * A single 30-second timer shared by all room requests. Each new request overwrites it, and
     * cancelPending cancels whichever one the field holds at that moment.
     */
    CountDownTimer timeoutTimer;

    /**
     * POSITION_NONE makes the ViewPager treat every page as gone after notifyDataSetChanged. All
     * pages are then destroyed and rebuilt from items, so the pages follow changes to the list, at
     * the cost of re-inflating each page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Builds one page, adds it to the container and returns the view itself as the page key, which
     * isViewFromObject compares by identity. It overwrites pageView, and for the search page also
     * the search-view fields, each time it runs.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The search page is built only when position 0 holds exactly the empty string. A
        // non-empty String at index 0 gets the placeholder page in the else branch.
        if (position == 0 && items.get(position) instanceof String && items.get(position).equals("")) {
            pageView = inflater.inflate(2131427516, container, false);

            messageLayout = (LinearLayout) pageView.findViewById(R.id.message_layout);
            suggestionLayout = (LinearLayout) pageView.findViewById(R.id.suggestion_layout);
            messageText = (TextView) pageView.findViewById(R.id.message_text);
            loadingLayout = (LinearLayout) pageView.findViewById(R.id.loading_layout);
            imageGrid = (GridView) pageView.findViewById(R.id.grid_view);
            searchInput = (EditText) pageView.findViewById(R.id.search_edit_text);
            clearButton = (Button) pageView.findViewById(R.id.clear_button);
            searchButton = (Button) pageView.findViewById(R.id.search_button);

            // Suggestions stay hidden. The search button's background resource is picked by
            // whether the dark theme is on.
            suggestionLayout.setVisibility(View.GONE);
            if (Utils.isDarkTheme()) {
                searchButton.setBackgroundResource(2131232527);
            } else {
                searchButton.setBackgroundResource(2131230967);
            }

            // The adapter itself watches the search box. Search starts disabled because the box is
            // empty, and onTextChanged enables it once text is typed.
            searchInput.addTextChangedListener(this);
            searchButton.setEnabled(false);

            clearButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
            // The keyboard's search action runs the same search as the search button. Returning
            // false for every other action leaves it to the default handling.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchImages(searchInput.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {
            // Every other page uses one layout that holds a placeholder view and a grid. A String
            // item shows the placeholder, and a List item shows the grid filled from that list.
            pageView = inflater.inflate(2131427460, container, false);
            LinearLayout view;

            view = (LinearLayout) pageView.findViewById(2131297442);
            final GridView grid = (GridView) pageView.findViewById(R.id.emoticons_grid);

            if (items.get(position) instanceof String) {
                view.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);

                // Sticker type gets three columns and other types five. The adapter is built the
                // same way in both branches, from the page's list.
                if (type.equals(context.getString(2131625232))) {
                    grid.setNumColumns(3);
                    gridAdapter = new CoolBarGridAdapter(context, dialog, type, (List<Object>) items.get(position));
                } else {
                    grid.setNumColumns(5);
                    gridAdapter = new CoolBarGridAdapter(context, dialog, type, (List<Object>) items.get(position));
                }
                grid.setAdapter(gridAdapter);
                // While the grid flings, all three application image workers pause so decoding
                // does not compete with the scroll. Any other state, idle or touch scrolling,
                // resumes them.
                grid.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                        if (scrollState == SCROLL_STATE_FLING) {
                            VoopeeApplication.stickerWorker.setPauseWork(true);
                            VoopeeApplication.emoticonWorker.setPauseWork(true);
                            VoopeeApplication.myStickerWorker.setPauseWork(true);
                        } else {
                            VoopeeApplication.stickerWorker.setPauseWork(false);
                            VoopeeApplication.emoticonWorker.setPauseWork(false);
                            VoopeeApplication.myStickerWorker.setPauseWork(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                    }
                });
                // A long press starts or extends MySticker delete mode. It acts only for sticker
                // type, for String items (MySticker paths) and while the pager is on page 4. Every
                // long press is consumed by returning true, even when it does nothing.
                grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                        new StringBuilder("onItemLongClick:: type ::").append(type);
                        if (parent.getItemAtPosition(position) instanceof String && type.equals(context.getString(2131625232)) && dialog.viewPager.getCurrentItem() == 4) {
                            myStickerPath = (String) parent.getItemAtPosition(position);

                            new StringBuilder("onItemLongClick:: myStickerPath ::").append(myStickerPath);
                            CoolBarDialog.isDeleteMode = true;
                            // With no sticker selected yet, this is the first long press. If the
                            // sticker table has rows, the toolbar switches to selection mode,
                            // paging, tabs and search are disabled, and the menu is rebuilt with
                            // delete disabled until a selection exists.
                            if (CoolBarGridAdapter.selectedStickers.size() == 0) {
                                if (dialog.viewPager != null) {
                                    int ct = MyStickerTable.getCount();
                                    if (ct == 0) {
                                        // Snackbars in this class go to MoodsPostActivity's parent
                                        // view when the context is that activity, and otherwise to
                                        // the activity singleton's contentFrame. With an empty
                                        // table only this message shows, yet the path is still
                                        // added below.
                                        SnackBarManager.show(dialog.context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "No MySticker to deleteItem.");
                                    } else {
                                        dialog.toolbar.setNavigationIcon(2131231669);
                                        dialog.viewPager.setPagingEnabled(false);
                                        dialog.tabsContainer.setVisibility(View.GONE);
                                        dialog.toolbar.setTitle(VoopeeApplication.getAppContext().getString(2131625386));
                                        CoolBarGridAdapter.selectedStickers.clear();
                                        CoolBarDialog.isDeleteMode = true;
                                        dialog.searchInputLayout.setVisibility(View.GONE);
                                        if (dialog.deleteStickerItem != null) dialog.deleteStickerItem.setEnabled(false);

                                        dialog.onCreateOptionsMenu(dialog.toolbar.getMenu(), null);
                                    }
                                }
                            }

                            // A long press always adds the path, while a tap in delete mode
                            // toggles it. The grid and the selection title then redraw to show the
                            // new selection.
                            CoolBarGridAdapter.selectedStickers.add(myStickerPath);
                            gridAdapter.notifyDataSetChanged();
                            grid.invalidateViews();
                            dialog.updateSelectionTitle();
                        }
                        return true;
                    }
                });

                // Tap handler. For sticker type it either sends a Sticker or handles a MySticker
                // path. For any other type it inserts the tapped Emoticon into the dialog's input
                // field.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                        new StringBuilder("onItemClick:: type ::").append(type);
                        // Resets the shared compose selection state before every tap, whatever is
                        // tapped.
                        SmsMmsUtils.resetSelectionState();
                        if (type.equals(context.getString(2131625232))) {
                            if (parent.getItemAtPosition(position) instanceof Sticker) { // clicking sticker

                                // A sticker tap makes the sticker the only selection, so
                                // sendToRoom, reached later through createRoomAndSend, sends the
                                // sticker's text.
                                selectedSticker = (Sticker) parent.getItemAtPosition(position);
                                myStickerPath = null;
                                selectedImageUrl = null;

                                new StringBuilder("Sticker :: ").append(selectedSticker);
                                new StringBuilder("MySticker :: ").append(myStickerPath);
                                new StringBuilder("mContext :: ").append(context.getClass().getSimpleName());

                                // add sticker to db
                                RecentEmoticonsTable.addRecentSticker(selectedSticker);
                                // recentsChanged tells the dialog the recents list was altered.
                                // For MoodsPostActivity, myStickerPath was cleared above, so the
                                // clicked sticker's text is passed.
                                dialog.shouldLoadRecent = true;

                                // check if the current activity is MoodsPostActivity
                                if (context instanceof MoodsPostActivity) {
                                    ((MoodsPostActivity) context).showSticker(myStickerPath != null ? myStickerPath : selectedSticker.getText());
                                    // MoodsPostActivity gets the sticker text directly and the
                                    // dialog closes. The message branch below needs a compose view
                                    // from the activity singleton.
                                    dialog.dismiss();
                                } else if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) { // ComposeMessages
                                    smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
                                    // Without a compose view there is nowhere to send, so only a
                                    // snackbar shows and the dialog stays open.
                                    if (smsDetailsView == null) {
                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                                        return;
                                    }

                                    // Read before any branching. Only values 1 and 3 lead to the
                                    // plain MMS branch at the end of the chain.
                                    int composeState = smsDetailsView.composeState;
                                    // if receiver is group chat
                                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
                                            && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()) {
                                        // Group case: the recipient panel is visible. A ';' in the
                                        // current address means several recipients, who need a
                                        // room. A single address is sent at once after state 2 is
                                        // set.
                                        String contact = MessageRecipientSelectionActivity.getCurrentAddress();
                                        final String groupName = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupId;
                                        if (contact.contains(";")) {

                                            // An unsent thread (threadType 0, sentState 0) whose
                                            // groupId contains a letter and whose address is set
                                            // asks for a room for the current address. It shows a
                                            // spinner with a 30-second timeout. Any other thread
                                            // goes to createRoomAndSend instead.
                                            if (smsDetailsView.messageThread != null && smsDetailsView.messageThread.threadType == 0 && smsDetailsView.messageThread.sentState == 0) { // legacy sms thread
                                                MessagesManager mMsgManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                                                if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                                    if (mMsgManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*") && mMsgManager.smsDetailsView.messageThread.address != null) {
                                                        final String reference = contact;

                                                        // connecting speedsend
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The spinner and timer start only if no spinner is
                                                                // already showing, so repeated taps do not stack
                                                                // dialogs. The new timer replaces the timeoutTimer
                                                                // field.
                                                                if (progressDialog == null || !progressDialog.isShowing()) {
                                                                    progressDialog = ProgressDialog.show(context, "", context.getString(2131624750), true,
                                                                            false);
                                                                    progressDialog.setCancelable(false);
                                                                    // 30000 ms with 1000 ms ticks. If nothing ends the
                                                                    // request within 30 seconds, onFinish calls
                                                                    // cancelPending and shows two network snackbars.
                                                                    timeoutTimer = new CountDownTimer(30000, 1000) {
                                                                        @Override
                                                                        public void onTick(long millisUntilFinished) {
                                                                            new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                                        }

                                                                        @Override
                                                                        public void onFinish() {
                                                                            cancelPending(reference);
                                                                            SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                            SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                                        }
                                                                    };
                                                                    timeoutTimer.start();
                                                                }
                                                            }
                                                        });
                                                        // requestRoom gets the address with each ';'
                                                        // replaced by '_', so "111;222" becomes "111_222".
                                                        // Nothing here waits for the reply; the spinner ends
                                                        // when the timer or another caller runs
                                                        // cancelPending.
                                                        NCESpeedChatServiceImpl.getInstance();
                                                        NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                                    } else if (mMsgManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
                                                        mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                                    }
                                                }
                                            } else { // save referenceId and groupName to database
                                                // Threads other than unsent legacy ones get a new
                                                // room first. createRoomAndSend then calls
                                                // sendToRoom, which sends the sticker because
                                                // selectedSticker is set and selectedImageUrl was
                                                // nulled.
                                                createRoomAndSend(contact, groupName, smsDetailsView);
                                            }
                                        } else {
                                            // Single recipient from the panel: state 2 is set and
                                            // the sticker text goes out with no room.
                                            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
                                            smsDetailsView.sendMessageWithRoom(selectedSticker.getText(), contact, true, null, "0", "", "", null, null, "");
                                        }
                                    }
                                    // if receiver is a speedsend thread (1:1)
                                    else if (smsDetailsView != null && smsDetailsView.messageThread != null
                                            && !TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                            && smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*")
                                            && smsDetailsView.messageThread.threadType == 0) {
                                        // 1:1 case: the open thread has a groupId containing a
                                        // letter and threadType 0. An unsent thread asks for a
                                        // room like the group case does. A sent one goes through
                                        // createRoomAndSend with the thread's current groupId.
                                        String contact = smsDetailsView.getCurrentAddress();
                                        // check if sent messages
                                        if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.sentState == 0) {
                                            MessagesManager mMsgManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                                            if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                                if (mMsgManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*") && mMsgManager.smsDetailsView.messageThread.address != null) {
                                                    final String reference = contact;

                                                    // connecting speedsend
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (progressDialog == null || !progressDialog.isShowing()) {
                                                                progressDialog = ProgressDialog.show(context, "", context.getString(2131624750), true,
                                                                        false);
                                                                progressDialog.setCancelable(false);
                                                                timeoutTimer = new CountDownTimer(30000, 1000) {
                                                                    @Override
                                                                    public void onTick(long millisUntilFinished) {
                                                                        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                                    }

                                                                    @Override
                                                                    public void onFinish() {
                                                                        cancelPending(reference);
                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                                    }
                                                                };
                                                                timeoutTimer.start();
                                                            }
                                                        }
                                                    });
                                                    NCESpeedChatServiceImpl.getInstance();
                                                    NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                                } else if (mMsgManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
                                                    mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                                }
                                            }
                                        } else { // save referenceId and groupName to database
                                            if (!TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                                    && smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*")
                                                    && smsDetailsView.messageThread.threadType == 0) {
                                                createRoomAndSend(contact, smsDetailsView.getCurrentGroupId(), smsDetailsView);
                                            }
                                        }
                                    } else if (composeState == 1 || composeState == 3) {
                                        // Compose states 1 and 3 send the sticker text as MMS and
                                        // close the dialog. The room-request branches above leave
                                        // the dialog open, and createRoomAndSend closes it itself.
                                        smsDetailsView.sendMmsMessage(selectedSticker.getText(), true, null, "");
                                        new StringBuilder("s.getText() :: ").append(selectedSticker.getText());
                                        dialog.dismiss();
                                    } else {
                                        // Any other compose state shows a snackbar and sends
                                        // nothing.
                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                                    }
                                }
                            } else { // clicking mySticker
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On page 1 the tapped position is an index into
                                        // dialog.recentStickers, which gives the path. On other
                                        // pages the path is the tapped grid item.
                                        if (dialog.viewPager.getCurrentItem() == 1) {
                                            myStickerPath = (String) dialog.recentStickers.get(position);
                                        } else {
                                            myStickerPath = (String) parent.getItemAtPosition(position);
                                        }

                                        new StringBuilder("MySticker :: ").append(myStickerPath);
                                        new StringBuilder("Sticker :: ").append(selectedSticker);
                                        new StringBuilder("isDeleteStiker :: ").append(CoolBarDialog.isDeleteMode);

                                        // if on delete state
                                        if (CoolBarDialog.isDeleteMode) {
                                            // In delete mode a tap toggles the path in the shared
                                            // selection. The redraw is posted to the grid, so it
                                            // runs after this runnable returns.
                                            if (CoolBarGridAdapter.selectedStickers.contains(myStickerPath)) {
                                                CoolBarGridAdapter.selectedStickers.remove(myStickerPath);
                                            } else {
                                                CoolBarGridAdapter.selectedStickers.add(myStickerPath);
                                            }

                                            grid.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.updateSelectionTitle();
                                                    gridAdapter.notifyDataSetChanged();
                                                    grid.invalidateViews();
                                                }
                                            });
                                        } else { // select sticker
                                            // Outside delete mode the path becomes the selection.
                                            // selectedSticker is nulled so sendToRoom picks the
                                            // path, and the name is stored as a recent sticker
                                            // before shouldLoadRecent is set on the dialog.
                                            if (myStickerPath != null) {
                                                selectedSticker = null;
                                                // add sticker to emoticon_index table
                                                RecentEmoticonsTable.addRecentStickerName(myStickerPath);
                                                dialog.shouldLoadRecent = true;

                                                // check if the current activity is MoodsPostActivity
                                                if (context instanceof MoodsPostActivity) {
                                                    // set text/image to edittext
                                                    ((MoodsPostActivity) context).showSticker(myStickerPath != null ? myStickerPath : selectedSticker.getText());

                                                    String stickerPath = "s.getText() :: " + myStickerPath;
                                                    if (stickerPath == null) {
                                                        stickerPath = selectedSticker.getText();
                                                    }
                                                    dialog.dismiss();
                                                    return;
                                                } else { // ComposeMessages
                                                    // send sms

                                                    String dirPath = myStickerPath;
                                                    // The memory-cache key is the file name with
                                                    // "_mySticker" appended, so "/a/b/c.png" gives
                                                    // "c.png_mySticker". On a cache hit the path maps to
                                                    // itself in MessagesCache.
                                                    String assetPath = dirPath + "_" + "mySticker";

                                                    int idx = assetPath.lastIndexOf("/");
                                                    assetPath = assetPath.substring(idx + 1);
                                                    if (VoopeeApplication.myStickerWorker.getBitmapFromMemCache(assetPath) == null) {
                                                        // On a cache miss, prepareImageNoBitmap returns the
                                                        // thumbnail at index 0 and a cached path at index 1.
                                                        // The thumbnail is cached under the cached path's
                                                        // key, and the original path is mapped to the cached
                                                        // path. A null result leaves both untouched.
                                                        Object[] results = BitmapUtils.prepareImageNoBitmap(myStickerPath, 1, null, false,
                                                                BitmapUtils.thumbnailLimit);
                                                        if (results != null) {
                                                            Bitmap faceBitmap = (Bitmap) results[0];
                                                            String cacheAssetPath = (String) results[1];
                                                            String mySticker = cacheAssetPath + "_" + "mySticker";
                                                            if (mySticker != null) {
                                                                assetPath = mySticker.substring(mySticker.lastIndexOf("/") + 1);
                                                            } else {
                                                                assetPath = mySticker;
                                                            }
                                                            VoopeeApplication.myStickerWorker.addBitmapToMemCache(assetPath, faceBitmap);
                                                            MessagesCache.getInstance().stickerPaths.put(myStickerPath, cacheAssetPath);
                                                        }
                                                    } else {
                                                        MessagesCache.getInstance().stickerPaths.put(myStickerPath, myStickerPath);
                                                    }

                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The send logic is posted to the UI thread and
                                                            // fetches the compose view again. If the activity
                                                            // singleton or its manager is missing, the
                                                            // smsDetailsView left from an earlier send is used.
                                                            if (HalfPriceAndroidClientActivity.getInstance() != null
                                                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
                                                                smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
                                                            }
                                                            // Same routing as a Sticker send, but with an empty
                                                            // body and myStickerPath as the attachment.
                                                            // composeState is read from the compose view fetched
                                                            // just above.
                                                            int composeState = smsDetailsView.composeState;
                                                            // if receiver is group chat
                                                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
                                                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel != null
                                                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()) {
                                                                String contact = MessageRecipientSelectionActivity.getCurrentAddress();
                                                                final String groupName = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupId;
                                                                if (contact.contains(";")) {
                                                                    // legacy sms thread, need save
                                                                    // referenceId and groupName to sip db
                                                                    if (smsDetailsView.messageThread != null
                                                                            && smsDetailsView.messageThread.threadType == 0
                                                                            && smsDetailsView.messageThread.sentState == 0) {
                                                                        MessagesManager mMsgManager = HalfPriceAndroidClientActivity
                                                                                .getInstance().messagesManager;
                                                                        if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                                                            if (mMsgManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*") && mMsgManager.smsDetailsView.messageThread.address != null) {
                                                                                final String reference = contact;

                                                                                // connecting speedsend
                                                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (progressDialog == null || !progressDialog.isShowing()) {
                                                                                            progressDialog = ProgressDialog.show(context, "", context.getString(2131624750), true,
                                                                                                    false);
                                                                                            progressDialog.setCancelable(false);
                                                                                            timeoutTimer = new CountDownTimer(30000, 1000) {
                                                                                                @Override
                                                                                                public void onTick(long millisUntilFinished) {
                                                                                                    new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                                                                }

                                                                                                @Override
                                                                                                public void onFinish() {
                                                                                                    cancelPending(reference);
                                                                                                    SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                                                    SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                                                                }
                                                                                            };
                                                                                            timeoutTimer.start();
                                                                                        }
                                                                                    }
                                                                                });
                                                                                NCESpeedChatServiceImpl.getInstance();
                                                                                NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                                                            } else if (mMsgManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
                                                                                mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                                                            }
                                                                        }
                                                                    } else { // save referenceId and groupName to database
                                                                        // createRoomAndSend ends in sendToRoom, which sends
                                                                        // myStickerPath because selectedSticker was nulled
                                                                        // above.
                                                                        createRoomAndSend(contact, groupName, smsDetailsView);
                                                                    }
                                                                } else {
                                                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
                                                                    // Single recipient from the panel: state 2 is set,
                                                                    // then an empty body goes out with the MySticker
                                                                    // path as attachment, through
                                                                    // sendMessageWithDefaults.
                                                                    smsDetailsView.sendMessageWithDefaults("", contact, true, myStickerPath, "0", "", "",
                                                                            true, "");
                                                                }
                                                            }
                                                            // if receiver is a speedsend thread (1:1)
                                                            else if (smsDetailsView != null
                                                                    && smsDetailsView.messageThread != null
                                                                    && !TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                                                    && smsDetailsView.messageThread.groupId
                                                                    .matches(".*[a-zA-Z]+.*")
                                                                    && smsDetailsView.messageThread.threadType == 0) {
                                                                String contact = smsDetailsView.getCurrentAddress();
                                                                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.sentState == 0) {
                                                                    // check if sent messages
                                                                    MessagesManager mMsgManager = HalfPriceAndroidClientActivity
                                                                            .getInstance().messagesManager;
                                                                    if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                                                        if (mMsgManager.smsDetailsView.messageThread.groupId
                                                                                .matches(".*[a-zA-Z]+.*")
                                                                                && mMsgManager.smsDetailsView.messageThread.address != null) {
                                                                            final String reference = contact;
                                                                            // connecting speedsend
                                                                            ((Activity) context)
                                                                                    .runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            if (progressDialog == null
                                                                                                    || !progressDialog
                                                                                                    .isShowing()) {
                                                                                                progressDialog = ProgressDialog
                                                                                                        .show(context,
                                                                                                                "",
                                                                                                                context.getString(2131624750),
                                                                                                                true,
                                                                                                                false);
                                                                                                progressDialog.setCancelable(false);
                                                                                                timeoutTimer = new CountDownTimer(
                                                                                                        30000,
                                                                                                        1000) {
                                                                                                    @Override
                                                                                                    public void onTick(long millisUntilFinished) {
                                                                                                        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFinish() {
                                                                                                        cancelPending(reference);
                                                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                                                                    }
                                                                                                };
                                                                                                timeoutTimer.start();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                            NCESpeedChatServiceImpl.getInstance();
                                                                            NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                                                        } else if (mMsgManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
                                                                            mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                                                        }
                                                                    }
                                                                } else { // save referenceId and groupName to database
                                                                    if (!TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                                                            && smsDetailsView.messageThread.groupId
                                                                            .matches(".*[a-zA-Z]+.*")
                                                                            && smsDetailsView.messageThread.threadType == 0) {
                                                                        createRoomAndSend(contact,
                                                                                smsDetailsView.getCurrentGroupId(),
                                                                                smsDetailsView);
                                                                    }
                                                                }
                                                            } else if (composeState == 1 || composeState == 3) {
                                                                // Compose states 1 and 3 send the MySticker path as
                                                                // an MMS attachment with empty text.
                                                                smsDetailsView.sendMmsMessage("", true, myStickerPath, "");
                                                            } else {
                                                                SnackBarManager.show(
                                                                        context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame,
                                                                        2131624863);
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            // Runs after the UI-thread send has been posted, for
                                            // every tap outside delete mode, including a null
                                            // path. The MoodsPostActivity branch already returned
                                            // after its own dismiss.
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        } else { // on clicking emoticon
                            // Emoticon tap. The cast assumes every item of a non-sticker grid is
                            // an Emoticon.
                            Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);

                            // add emoticon to edittext
                            EditText et = dialog.inputText;
                            // The input field is left-aligned, made clickable and focused. When it
                            // is empty, the cursor is shown and placed at offset 0, its end.
                            et.setGravity(Gravity.LEFT);
                            et.setClickable(true);
                            if (et.getText().toString().equals("")) {
                                et.setCursorVisible(true);
                                et.setSelection(et.getText().toString().length());
                            }
                            et.requestFocus();
                            Editable e = et.getText();
                            // The two selection bounds may come in either order, so min and max
                            // give the range to replace. With no selection both equal the cursor,
                            // so start = end = 5 inserts at 5 and removes nothing.
                            int start = Selection.getSelectionStart(e);
                            int end = Selection.getSelectionEnd(e);

                            long millisStart = System.currentTimeMillis();

                            // Set before inserting, whether or not the insertion below happens.
                            SMSDetailsView.hasDraftLoaded = true;

                            MessagesManager mm = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                            MoodsManager m = HalfPriceAndroidClientActivity.getInstance().moodsManager;
                            // insert only while a compose target is active
                            if (mm.smsDetailsView != null && SMSDetailsView.isViewActive
                                    || (HalfPriceAndroidClientActivity.getInstance().currentTab == 4 && m != null)
                                    || (mm.recipientSelection != null && (mm.recipientSelection.selectedThread != null || (mm.recipientSelection.contactPanel != null && mm.recipientSelection.contactPanel.isShown())))) {
                                // Insertion happens only when a compose view is active, when
                                // currentTab is 4 and a moods manager exists, or when the
                                // recipient selection has a selected thread or a visible contact
                                // panel. Otherwise the field is cleared and a snackbar shows.
                                String strEmoticon = emoticon.getText();

                                e = e.replace(Math.min(start, end), Math.max(start, end), strEmoticon, 0, strEmoticon.length());
                            } else { // clear edittext
                                et.setText("");
                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624521);
                            }

                            // addEmoticon runs in both cases, on the field's current text. Its
                            // size comes from an integer array resource indexed by the
                            // emoticon-size setting, so the setting must be a valid index into
                            // that array.
                            EmoticonParser.getInstance().addEmoticon(dialog.inputText.getText(), emoticon,
                                    VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[NceAppSettings.Messaging.getEmoticonSize()]);
                            new StringBuilder("time for adding emoticon :: ").append(System.currentTimeMillis() - millisStart).append(" | st..en : ").append(Math.min(start, end)).append("/").append(Math.max(start, end));
                        }
                    }
                });
            }
        }
        // Both kinds of page end here: the view is attached to the container and returned as the
        // page's key object.
        container.addView(pageView);
        return pageView;
    }

    /**
     * The object is the view that instantiateItem returned. Its drawables are unbound before it
     * leaves the container, and System.gc only asks for a collection.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        OptimizedDialog.unbindDrawables((View) view);

        System.gc();
        collection.removeView((View) view);
    }

    /**
     * One page per entry in items. The list is held by reference, so callers who change it must
     * call notifyDataSetChanged for the pager to rebuild.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Pages are keyed by their own view, so comparing identity is enough.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Keeps the context, dialog, type and shared list. If getting the inflater throws, the
     * exception is swallowed and inflater stays null.
     */
    public CoolBarPagerAdapter(Context context, CoolBarDialog dialog, String type, List<Object> items) {
        this.context = context;
        this.dialog = dialog;
        this.type = type;
        this.items = items;
        try {
            inflater = LayoutInflater.from(context);
        } catch (Exception e) {

        }
        // Loader options: a placeholder while loading and for empty URIs, a separate image on
        // failure, memory and disk caching, EXIF orientation, exact scaling and RGB_565 bitmaps at
        // 2 bytes per pixel. Results are delivered on a Handler bound to the constructing thread's
        // looper.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(2131231622);
        builder.showImageForEmptyUri(2131231622);
        builder.showImageOnFail(2131232729);
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions.Builder builder2 = builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder2.displayer(new SimpleBitmapDisplayer());
        builder2.handler(new Handler());
        displayOptions = builder2.build();
    }

    /**
     * Handles only the two search-page buttons, compared by identity; clicks from any other view
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == clearButton) {
            // Clearing resets the dialog's remembered query and response before the box is
            // emptied.
            dialog.lastSearchQuery = "";
            dialog.lastSearchResponse = "";

            // setText("") also fires onTextChanged. That disables search, hides the clear button
            // and writes "" to dialog.lastSearchQuery again.
            searchInput.setText("");
        } else if (view == searchButton) {
            // The search button uses the same entry point as the keyboard's search action.
            searchImages(searchInput.getText().toString());
        }
    }

    /**
     * The single search request this adapter keeps. searchImages replaces it on every search.
     */
    NCEImageSearchWSClient imageSearchClient;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Non-empty text enables search and shows the clear button. Empty text, as after a clear,
     * disables search and hides it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            searchButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setEnabled(false);
            clearButton.setVisibility(View.GONE);
        }

        // dialog.lastSearchQuery always mirrors the current input text after each change.
        dialog.lastSearchQuery = searchInput.getText().toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Shows the message state of the search page: loading and grid hidden, the text visible. It
     * uses the search-page views directly, so that page must have been instantiated.
     */
    public final void showMessage(String message) {
        loadingLayout.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setText(message);
    }

    /**
     * Fills the search page with results, or shows a no-results message for null or empty results.
     * It returns silently when no page was ever inflated, and otherwise uses the search-view
     * fields bound by the last search page.
     */
    public final void showSearchResults(final List<ImageSearch> results) {
        new StringBuilder("displayResult layout == null::").append(String.valueOf(pageView == null));
        if (pageView != null) {
            loadingLayout.setVisibility(View.GONE);
            imageGrid.setVisibility(View.GONE);
            if (results != null && results.size() != 0) {
                messageLayout.setVisibility(View.GONE);
                imageGrid.setVisibility(View.VISIBLE);
                // A new adapter is made for each result set. Item clicks below read the URL from
                // it by position.
                final ImageAdapter imageAdapter = new ImageAdapter(VoopeeApplication.getAppContext(), results);

                imageGrid.setAdapter(imageAdapter);
                imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The compose view is fetched at tap time. The image URL becomes the only
                        // selection, so a later sendToRoom falls through to downloadAndSend.
                        SMSDetailsView smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
                        selectedImageUrl = imageAdapter.getUrlAt(position);
                        selectedSticker = null;
                        myStickerPath = null;
                        // For MoodsPostActivity the image is loaded on a new background thread and
                        // turned into a sticker file. It is then shown and the dialog closed on
                        // the UI thread. A failure at any stage just returns, with no message.
                        if (context instanceof MoodsPostActivity) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new StringBuilder("selected image url: ").append(selectedImageUrl);
                                    Object[] params = null;
                                    // If the loader returns no bitmap, prepareImage gets the
                                    // parsed URI instead. Both calls pass 300 as the size limit.
                                    Bitmap bmp = ImageLoader.getInstance().loadImageSync(selectedImageUrl);
                                    if (bmp != null) {
                                        params = BitmapUtils.prepareImage(null, 0, null, false, 300, bmp);
                                    } else {
                                        if (selectedImageUrl != null) {
                                            new StringBuilder("download image: ").append(selectedImageUrl);
                                            Uri uri = Uri.parse(selectedImageUrl);
                                            params = BitmapUtils.prepareImage(null, 0, uri, false, 300, bmp);
                                        }
                                    }

                                    if (params == null || params[0] == null) {
                                        return;
                                    }
                                    new StringBuilder("params: ").append(Arrays.toString(params));
                                    new StringBuilder("params[0]: ").append(params[0]);
                                    // params[1] is taken as the prepared file path and processed
                                    // again with limit 0, giving the bitmap at index 0 and a path
                                    // at index 1. The path maps to itself in MessagesCache, and
                                    // its bitmap is cached under the file name plus "_mySticker".
                                    Object[] results = BitmapUtils.prepareImageNoBitmap((String) params[1], 1, null,
                                            false, 0);
                                    if (results == null || results[0] == null) {
                                        return;
                                    }
                                    results[0] = results[0];
                                    final String stickerPath = (String) results[1];
                                    String mySticker = stickerPath + "_" + "mySticker";
                                    MessagesCache.getInstance().stickerPaths.put(stickerPath, stickerPath);
                                    String assetPath = mySticker != null ? mySticker
                                            .substring(mySticker.lastIndexOf("/") + 1) : mySticker;
                                    VoopeeApplication.myStickerWorker.addBitmapToMemCache(assetPath, (Bitmap) results[0]);

                                    if (stickerPath != null) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RecentEmoticonsTable.addRecentStickerName(stickerPath);
                                                ((MoodsPostActivity) context)
                                                        .showSticker(stickerPath);
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // Same routing as a sticker tap, with two differences. A
                            // multi-recipient panel always creates a room. The single-recipient
                            // and MMS cases go straight to downloadAndSend with no room.
                            if (smsDetailsView == null) {
                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                                return;
                            }
                            int composeState = smsDetailsView.composeState;
                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel != null
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()) {
                                String contact = MessageRecipientSelectionActivity.getCurrentAddress();
                                final String groupName = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupId;
                                if (contact.contains(";")) {
                                    createRoomAndSend(contact, groupName, smsDetailsView);
                                } else {
                                    // No room: after the download, downloadAndSend sends to the
                                    // single address through sendMessageWithRoom, if the panel is
                                    // still shown then.
                                    downloadAndSend(smsDetailsView, null);
                                }
                            } else if (smsDetailsView != null && smsDetailsView.messageThread != null
                                    && !TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                    && smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*")
                                    && smsDetailsView.messageThread.threadType == 0) {
                                String contact = smsDetailsView.getCurrentAddress();
                                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.sentState == 0) {
                                    // check if sent messages
                                    MessagesManager mMsgManager = HalfPriceAndroidClientActivity
                                            .getInstance().messagesManager;
                                    if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                        if (mMsgManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*")
                                                && mMsgManager.smsDetailsView.messageThread.address != null) {
                                            final String reference = contact;
                                            // connecting speedsend
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog == null
                                                            || !progressDialog.isShowing()) {
                                                        progressDialog = ProgressDialog.show(
                                                                context, "", context
                                                                        .getString(2131624750),
                                                                true, false);
                                                        progressDialog.setCancelable(false);
                                                        timeoutTimer = new CountDownTimer(30000,
                                                                1000) {
                                                            @Override
                                                            public void onTick(
                                                                    long millisUntilFinished) {
                                                                new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                                cancelPending(reference);
                                                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                            }
                                                        };
                                                        timeoutTimer.start();
                                                    }
                                                }
                                            });
                                            NCESpeedChatServiceImpl.getInstance();
                                            NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                        } else {
                                            if (mMsgManager.smsDetailsView.messageThread.groupId
                                                    .matches("\\d+")) {
                                                // if reference id is a number, do not show
                                                // dialog
                                                mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                            }
                                        }
                                    }
                                } else { // save referenceId and groupName to database
                                    if (!TextUtils.isEmpty(smsDetailsView.messageThread.groupId)
                                            && smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*")
                                            && smsDetailsView.messageThread.threadType == 0) {
                                        createRoomAndSend(contact, smsDetailsView.getCurrentGroupId(),
                                                smsDetailsView);
                                    }
                                }
                            } else if (composeState == 1 || composeState == 3) {
                                // Compose states 1 and 3 download first, and downloadAndSend then
                                // sends the result as MMS.
                                downloadAndSend(smsDetailsView, null);
                            } else {
                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                            }
                        }
                    }
                });
                // Both scroll callbacks are empty.
                imageGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });
            } else {
                // Null or empty results show a fixed message resource. The grid was already hidden
                // above.
                messageLayout.setVisibility(View.VISIBLE);
                messageText.setText(2131624745);
            }
        }
    }

    /**
     * Shows loading, hides the keyboard and starts a request with the single parameter q set to
     * term. An empty term is not filtered here; the keyboard action can pass one.
     */
    public final void searchImages(String term) {
        loadingLayout.setVisibility(View.VISIBLE);

        messageLayout.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);

        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        // Capacity 2; one entry is used.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("q", term));
        // A RUNNING client is cancelled with interruption and, since it has no break, falls
        // through to FINISHED and PENDING. Whatever its status, the old client is replaced by a
        // new one that runs the same parameters.
        if (imageSearchClient == null) {
            imageSearchClient = new NCEImageSearchWSClient();
            imageSearchClient.execute(params);
        } else {
            switch (imageSearchClient.getStatus()) {
                case RUNNING:
                    imageSearchClient.cancel(true);

                case FINISHED:
                case PENDING:
                    imageSearchClient = null;
                    imageSearchClient = new NCEImageSearchWSClient();
                    imageSearchClient.execute(params);
                default:
                    break;
            }
        }
    }

    /**
     * Sends the current pick through the compose view, with room and groupId possibly null and
     * isSpeedSend true on fallbacks. A Sticker is sent as text only when no image URL is set.
     * Otherwise a MySticker path is sent as an attachment, and failing that the search image via
     * downloadAndSend. Nothing happens without a compose view.
     */
    public final void sendToRoom(Room room, String groupId, boolean isSpeedSend, String contact) {
        SMSDetailsView smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
        if (smsDetailsView != null) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
            if (selectedSticker != null && TextUtils.isEmpty(selectedImageUrl)) {
                smsDetailsView.sendSmsMessage(selectedSticker.getText(), contact, true, null,
                        "0", "", "", true, false, room,
                        groupId, isSpeedSend, "");
            } else { // MySticker
                if (myStickerPath != null) {
                    smsDetailsView.sendSmsMessage("", contact, true, myStickerPath, "0", "", "", true, false, room, groupId, isSpeedSend, "");
                } else { // ImageSearch
                    downloadAndSend(smsDetailsView, room);
                }
            }
        }
    }

    /**
     * Loads selectedImageUrl on a background thread, turns it into a sticker file and sends it on
     * the UI thread. With a room it sends into that room; without one it routes like a tap. Calls
     * made while an earlier download thread is alive are ignored.
     */
    public final void downloadAndSend(final SMSDetailsView smsDetailsView, final Room room) {
        if (imageThread == null || !imageThread.isAlive()) {
            imageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("selected image url: ").append(selectedImageUrl);
                    Object[] params = null;
                    // The same load-and-prepare steps as the MoodsPostActivity branch of
                    // showSearchResults, so the same arrays and cache keys result.
                    Bitmap bmp = ImageLoader.getInstance().loadImageSync(selectedImageUrl);
                    if (bmp != null) {
                        params = BitmapUtils.prepareImage(null, 0, null, false, 300, bmp);
                    } else {
                        if (selectedImageUrl != null) {
                            new StringBuilder("download image: ").append(selectedImageUrl);
                            Uri uri = Uri.parse(selectedImageUrl);
                            params = BitmapUtils.prepareImage(null, 0, uri, false, 300, bmp);
                        }
                    }

                    if (params != null && params[0] != null) {
                        new StringBuilder("params: ").append(Arrays.toString(params));
                        new StringBuilder("params[0]: ").append(params[0]);
                        Object[] results = BitmapUtils.prepareImageNoBitmap((String) params[1], 1, null, false, 0);
                        if (results != null && results[0] != null) {
                            results[0] = results[0];
                            final String stickerPath = (String) results[1];
                            String mySticker = stickerPath + "_" + "mySticker";
                            MessagesCache.getInstance().stickerPaths.put(stickerPath, stickerPath);
                            String assetPath = mySticker != null ? mySticker.substring(mySticker
                                    .lastIndexOf("/") + 1) : mySticker;
                            VoopeeApplication.myStickerWorker.addBitmapToMemCache(assetPath, (Bitmap) results[0]);

                            // The new path is stored as a recent sticker name before the UI work.
                            // The posted runnable uses the room and compose view captured from
                            // this call.
                            if (stickerPath != null) {
                                RecentEmoticonsTable.addRecentStickerName(stickerPath);
                                dialog.shouldLoadRecent = true;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // There is no return here, so after the sticker is shown
                                        // and the dialog dismissed, the routing below still runs
                                        // and reads smsDetailsView.composeState.
                                        if (context instanceof MoodsPostActivity) {
                                            ((MoodsPostActivity) context)
                                                    .showSticker(stickerPath != null ? stickerPath
                                                            : "");
                                            dialog.dismiss();
                                        }
                                        int composeState = smsDetailsView.composeState;
                                        if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
                                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel != null
                                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown()) {
                                            // With a room, the recipients come from its
                                            // participants, with '_' turned back into ';' (so
                                            // "111_222" becomes "111;222") and then passed through
                                            // normalizeAddressListExcludingMine. Otherwise they
                                            // come from the selection screen.
                                            String contact = "";
                                            if (room != null) {
                                                contact = SmsMmsUtils.normalizeAddressListExcludingMine(room.participants
                                                        .replace("_", ";"));
                                            } else {
                                                contact = MessageRecipientSelectionActivity.getCurrentAddress();
                                            }
                                            // The group name likewise prefers the room's groupId
                                            // over the recipient selection's groupId.
                                            final String groupName = room != null ? room.groupId : HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupId;
                                            if (contact.contains(";")) {
                                                // legacy sms thread, need save
                                                // referenceId and groupName to sip db
                                                if (smsDetailsView.messageThread != null
                                                        && smsDetailsView.messageThread.threadType == 0
                                                        && smsDetailsView.messageThread.sentState == 0) {
                                                    MessagesManager mMsgManager = HalfPriceAndroidClientActivity
                                                            .getInstance().messagesManager;
                                                    if (mMsgManager.smsDetailsView.messageThread.groupId != null) {
                                                        if (mMsgManager.smsDetailsView.messageThread.groupId
                                                                .matches(".*[a-zA-Z]+.*")
                                                                && mMsgManager.smsDetailsView.messageThread.address != null) {
                                                            final String reference = contact;

                                                            // connecting speedsend
                                                            ((Activity) context)
                                                                    .runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (progressDialog == null
                                                                                    || !progressDialog
                                                                                    .isShowing()) {
                                                                                progressDialog = ProgressDialog
                                                                                        .show(context,
                                                                                                "",
                                                                                                context.getString(2131624750),
                                                                                                true,
                                                                                                false);
                                                                                progressDialog.setCancelable(false);
                                                                                timeoutTimer = new CountDownTimer(
                                                                                        30000,
                                                                                        1000) {
                                                                                    @Override
                                                                                    public void onTick(
                                                                                            long millisUntilFinished) {
                                                                                        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                                                                                    }

                                                                                    @Override
                                                                                    public void onFinish() {
                                                                                        cancelPending(reference);
                                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, "You are not connected to a Wi-Fi/Mobile  data network.");
                                                                                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624711);
                                                                                    }
                                                                                };
                                                                                timeoutTimer.start();
                                                                            }
                                                                        }
                                                                    });
                                                            NCESpeedChatServiceImpl.getInstance();
                                                            NCESpeedChatServiceImpl.requestRoom(reference.replace(";", "_"));
                                                        } else {
                                                            if (mMsgManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
                                                                // if reference id is a number, do not show dialog
                                                                mMsgManager.smsDetailsView.messageThread.sentState = 1;
                                                            }
                                                        }
                                                    }
                                                } else { // save referenceId and groupName to database
                                                    createRoomAndSend(contact, groupName, smsDetailsView);
                                                }
                                            } else {
                                                // Single recipient: the sticker path is sent with no
                                                // room and then state 2 is set; the other sends in
                                                // this class set state 2 before sending.
                                                smsDetailsView.sendMessageWithRoom("", contact, true, stickerPath,
                                                        "0", "", "", null,
                                                        null, "");
                                                HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
                                            }
                                        } else if (room == null && (composeState == 1 || composeState == 3)) {
                                            smsDetailsView.sendMmsMessage("", true, stickerPath,
                                                    "");
                                        } else {
                                            // A room was given but the panel is not shown: the
                                            // sticker is sent into that room under its groupId.
                                            if (room != null) {
                                                // speedsend
                                                String contact = SmsMmsUtils.normalizeAddressListExcludingMine(room.participants
                                                        .replace("_", ";"));
                                                smsDetailsView.sendMessageWithRoom("", contact, true, stickerPath,
                                                        "0", "", "", room,
                                                        room.groupId, "");
                                            } else {
                                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                                            }
                                        }

                                        // Every routed outcome dismisses the dialog, the snackbar
                                        // case included.
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } else { // the downloaded image could not be prepared
                            ((Activity) context).runOnUiThread(new Runnable() {
                                // Failure at either preparation step shows the same snackbar
                                // resource on the UI thread and leaves the dialog open.
                                @Override
                                public void run() {
                                    SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624729);
                                }
                            });
                        }
                    } else { // the image could not be loaded
                        ((Activity) context).runOnUiThread(new Runnable() {
                            // The image could not be loaded at all; the same message resource is
                            // shown.
                            @Override
                            public void run() {
                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624729);
                            }
                        });
                    }
                }
            });
            imageThread.start();
        }
    }

    /**
     * Creates a room for reference, then sends the current pick into it through sendToRoom. Only
     * one creation runs at a time: while connecting is true further calls return at once, until
     * cancelPending clears the flag. The picker closes and a non-cancellable spinner shows at
     * once.
     */
    public final void createRoomAndSend(final String reference, final String oldGroupName, final SMSDetailsView smsDetailsView) {
        if (!connecting) {
            connecting = true;
            connectDialog = ProgressDialog.show(context, "", context.getString(2131624750), true, false);
            connectDialog.setCancelable(false);
            dialog.dismiss();

            // isRoomReady on the speed-chat service singleton is reset to false before the request
            // is issued.
            NCESpeedChatServiceImpl.getInstance().isRoomReady = false;
            // ';' separators become '_' and every '+' is removed, so "+111;+222" becomes
            // "+111_+222" and then "111_222". cancelPending still receives the original reference.
            String refId = reference.replaceAll(";", "_").replaceAll("\\+", "");
            NCESpeedChatServiceImpl.getInstance();
            NCESpeedChatServiceImpl.createRoom(refId, new SipManager.RoomResponseListener() {
                @Override
                public void handleResponse(final Room pRoom) {
                    if (pRoom != null) {
                        // An empty response code counts as 0 and takes the default branch. A
                        // non-numeric code makes Integer.valueOf throw NumberFormatException.
                        int rspCode = TextUtils.isEmpty(pRoom.responseCode) ? 0 : Integer.valueOf(pRoom.responseCode);
                        MessageThread thread = new MessageThread();
                        switch (rspCode) {
                            // 200: the request ends. Only when logged in and the old group name
                            // contains a letter, stored thread and sms rows move from the old
                            // group id to the room's id and name on a background thread. A new
                            // thread built from the room goes on the compose view and the pick is
                            // sent. Otherwise nothing is sent.
                            case 200:
                                cancelPending(reference);
                                if (Utils.isLoggedIn() && !TextUtils.isEmpty(oldGroupName) && oldGroupName.matches(".*[a-zA-Z]+.*")) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String selection = "group_id=?";
                                            ContentValues cv = new ContentValues();
                                            cv.put("group_id", pRoom.groupId);
                                            cv.put("group_name", pRoom.groupName);
                                            NCEDatabase.getDatabase().update("threads_table", cv, selection, new String[]{oldGroupName});
                                            NCEDatabase.getDatabase().update("sms", cv, selection, new String[]{oldGroupName});
                                        }
                                    }).start();

                                    thread.address = reference;
                                    thread.groupId = pRoom.groupId;
                                    thread.groupName = pRoom.groupName;
                                    thread.topic = pRoom.topic;
                                    // An empty participant count becomes 0. multiParticipant is 1
                                    // only when participants exist and hasMultipleParticipants
                                    // reports true.
                                    thread.participantCount = TextUtils.isEmpty(pRoom.participantCount) ? 0 : Integer.valueOf(pRoom.participantCount);
                                    thread.sentState = 1;
                                    thread.multiParticipant = pRoom.participants != null && SmsMmsUtils.hasMultipleParticipants(pRoom.participants) ? 1 : 0;
                                    thread.owner = pRoom.owner;
                                    thread.updated = true;
                                    thread.threadType = 0;
                                    smsDetailsView.setMessageThread(thread);
                                    sendToRoom(pRoom, pRoom.groupId, false, reference);
                                }
                                break;

                            // 404: when logged in with a non-empty old group name, the stored
                            // thread gets a fixed name and flag. A local thread of type 1 keeps
                            // the old group id, and the pick is sent with that id and the reply
                            // room.
                            case 404:
                                cancelPending(reference);
                                if (Utils.isLoggedIn() && !TextUtils.isEmpty(oldGroupName)) {
                                    new StringBuilder("sending from sticker create room 404 :: ").append(oldGroupName);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String selection = "group_id=?";
                                            ContentValues cv = new ContentValues();
                                            cv.put("group_name", "Speed Send");
                                            cv.put("is_speed_send", "PaidSmsLocal");
                                            NCEDatabase.getDatabase().update("threads_table", cv, selection, new String[]{oldGroupName});
                                        }
                                    }).start();

                                    MessageThread speedSendThread = new MessageThread();
                                    speedSendThread.groupId = oldGroupName;
                                    speedSendThread.groupName = context.getString(2131625405);
                                    speedSendThread.address = reference;
                                    speedSendThread.updated = true;
                                    speedSendThread.threadType = 1;
                                    smsDetailsView.setMessageThread(speedSendThread);
                                    sendToRoom(pRoom, oldGroupName, false, reference);
                                }
                                break;

                            // Any other code, and a null reply below, sends without a room with
                            // isSpeedSend true and shows the failure snackbar.
                            default:
                                cancelPending(reference);
                                sendToRoom(null, null, true, reference);
                                SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624686);
                                break;
                        }
                    } else {
                        cancelPending(reference);
                        sendToRoom(null, null, true, reference);
                        SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624686);
                    }
                }
            });

            // Started after the request is issued. If cancelPending has not cancelled it within 30
            // seconds, onFinish ends the request, sends without a room and shows the same failure
            // snackbar. It replaces the timeoutTimer field.
            timeoutTimer = new CountDownTimer(30000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                    new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                }

                @Override
                public final void onFinish() {
                    cancelPending(reference);
                    sendToRoom(null, null, true, reference);
                    SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624686);
                }
            };
            timeoutTimer.start();
        }
    }

    /**
     * Ends a pending room request. It clears the connecting flag, stops the timer, closes
     * connectDialog and drops the room transaction kept under the key for this reference. Every
     * step is guarded, so calling it twice, or from the timer's own onFinish, has no further
     * effect. It also closes progressDialog from the room-request paths.
     */
    public final void cancelPending(String reference) {
        connecting = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The room transaction entry is removed only when the SIP manager instance and the
        // service's static localProfile both exist. The key comes from toRoomKey applied to the
        // reference as passed in.
        if (SipManager.getInstance() != null) {
            if (HalfPriceService.localProfile != null) {
                HalfPriceService.localProfile.getRoomTransactionMap().remove(SmsMmsUtils.toRoomKey(reference));
            }
        }

    }

    /**
     * Grid adapter for search results. getView loads images with the outer adapter's context,
     * while its own inflater comes from the context given here.
     */
    class ImageAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private final List<ImageSearch> images;

        /**
         * Items are the result URLs, the same value getUrlAt returns.
         */
        @Override
        public Object getItem(int position) {
            return getUrlAt(position);
        }

        public ImageAdapter(Context context, List<ImageSearch> images) {
            this.images = images;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // New cells are inflated with a fixed 86 by 86 dp image view. Recycled cells reuse the
            // holder stored in their tag.
            if (view == null) {
                view = inflater.inflate(2131427461, parent,
                        false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.image);

                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(86), Utils.dpToPx(86)));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final String url = images.get(position).getUrl();
            // Glide caches the decoded resource on disk, cross-fades the image in, and shows the
            // placeholder while loading and the error image on failure. Loading into a recycled
            // cell's view replaces that view's earlier request.
            GlideApp.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transition(DrawableTransitionOptions.withCrossFade())
                    .error(2131232729)
                    .placeholder(2131231622).into(holder.imageView);

            return view;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public long getItemId(int position) {
            // Every item gets id 0, so ids do not tell items apart.
            return 0;
        }

        /**
         * Reads the URL of the result at index, which must lie within the result list.
         */
        public final String getUrlAt(int index) {
            return images.get(index).getUrl();
        }
    }

}
