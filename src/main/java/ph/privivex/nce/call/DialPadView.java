/*
 * Runs the dial pad screen: key presses insert characters at the cursor of the number field, and
 * the fragment, acting as the field's text watcher, reformats the text as a phone number with
 * libphonenumber's AsYouTypeFormatter. Each edit cancels the previous contact search and wakes or
 * starts a ReadyTimer, whose runnable runs LoadContactsAsyncTask to match the typed keys against
 * the cached contact names and numbers. The task's onPostExecute then calls loadSuggestions, which
 * works on its own thread and posts the suggestion card and count to the UI through the handler.
 * The call button's look follows NCEUpdateConnections.connectionState, and pressing it checks
 * permissions before placing the call. Most setup runs only while the activity singleton's
 * currentPage is 2. The typed text is saved through Common on pause and put back by
 * refreshDialledNumber on resume.
 */
package ph.privivex.nce.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.R;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.call.dialogs.AutoSuggestDialog;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.events.RecentsEvent;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.ReadyTimer;
import ph.privivex.nce.utils.StringUtils;

/**
 * Serves as its own click, long-click, item-click, context-menu and text-change listener, so all
 * input from the dial pad and the number field comes into this one object.
 */
public class DialPadView extends OptimizedFragment implements
        TextWatcher, View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener {

    private final static String TAG = DialPadView.class.getSimpleName();

    /**
     * ButterKnife fills these fields in onCreateView. They stay null until that happens, and they
     * stay null for good when the fragment is created while currentPage is not 2.
     */
    @BindView(R.id.btnAddContact)	ImageButton btnAddContact;
    @BindView(R.id.btnBackSpace)	ImageButton btnBackSpace;
    @BindView(R.id.btnCall)			Button btnCall;
    @BindView(R.id.btnNine)			RelativeLayout btnNine;
    @BindView(R.id.btnEight)			RelativeLayout btnEight;
    @BindView(R.id.btnSeven)			RelativeLayout btnSeven;
    @BindView(R.id.btnSix)				RelativeLayout btnSix;
    @BindView(R.id.btnFive)			RelativeLayout btnFive;
    @BindView(R.id.btnFour)			RelativeLayout btnFour;
    @BindView(R.id.btnThree)			RelativeLayout btnThree;
    @BindView(R.id.btnTwo)				RelativeLayout btnTwo;
    @BindView(R.id.btnOne)				RelativeLayout btnOne;
    @BindView(R.id.btnZero)			RelativeLayout btnZero;
    @BindView(R.id.btnAsterisk)		RelativeLayout btnAsterisk;
    @BindView(R.id.btnHash)			RelativeLayout btnHash;
    @BindView(R.id.btnFind)			ImageButton btnFind;
    /**
     * Badge over the recents button. onResume shows it when the recents count is above zero, and a
     * RecentsEvent of type COUNT_CLEARED hides it.
     */
    TextView recentsCountView;
    @BindView(R.id.btnRecents)		ImageButton btnRecents;

    /**
     * Timer thread that starts the contact search. While it is alive, afterTextChanged calls
     * notify on it instead of starting a new one, so a burst of key presses reuses the same timer.
     */
    private ReadyTimer readyTimer;
    /**
     * Formatted text from the last afterTextChanged pass, or null when the field holds no dialable
     * characters. LoadContactsAsyncTask reads it on its background thread, and setDialledNumber
     * and refreshDialledNumber also write it.
     */
    String dialledNumber;
    public EditText dialNumberField;
    private LinearLayout suggestionLayout;
    /**
     * Contact numbers that match the typed keys, in the order the contacts are stored.
     * matchContacts replaces it with a new synchronized list on each run, so it is null until the
     * first search. A tap on the count container calls entry 0.
     */
    public List<String> suggestions;
    /**
     * Filled lazily in onResume from the activity singleton. Only the recents badge update uses
     * it.
     */
    private HalfPriceAndroidClientActivity activity;
    private ImageView suggestionPhotoView;
    private ImageView suggestionIconView;

    /**
     * Bound digit labels on the keys. None of the shown code changes them after binding.
     */
    @BindView(R.id.call0)			TextView pad0;
    @BindView(R.id.call1)			TextView pad1;
    @BindView(R.id.call2)			TextView pad2;
    @BindView(R.id.call3)			TextView pad3;
    @BindView(R.id.call4)			TextView pad4;
    @BindView(R.id.call5)			TextView pad5;
    @BindView(R.id.call6)			TextView pad6;
    @BindView(R.id.call7)			TextView pad7;
    @BindView(R.id.call8)			TextView pad8;
    @BindView(R.id.call9)			TextView pad9;
    @BindView(R.id.callA)			TextView padAsterisk;
    @BindView(R.id.callH)			TextView padHash;

    /**
     * Divider views under the keys. Each one gets its own themed drawable from getLineDrawable in
     * onCreateView.
     */
    @BindView(R.id.line0)			View line0;
    @BindView(R.id.line1)			View line1;
    @BindView(R.id.line2)			View line2;
    @BindView(R.id.line3)			View line3;
    @BindView(R.id.line4)			View line4;
    @BindView(R.id.line5)			View line5;
    @BindView(R.id.line6)			View line6;
    @BindView(R.id.line7)			View line7;
    @BindView(R.id.line8)			View line8;
    @BindView(R.id.line9)			View line9;
    @BindView(R.id.lineA)			View lineAsterisk;
    @BindView(R.id.lineH)			View lineHash;

    View rootView;

    private LinearLayout dialPadBackgroundLayout;
    private Resources resources;
    @BindView(R.id.relState)		RelativeLayout relState;
    private Drawable placeholderDrawable;
    /**
     * Cached contact records. Each is one string whose fields are separated by the NUL character;
     * onActivityCreated reads field 0 as the name and field 4 as the number.
     */
    private List<String> contacts;
    /**
     * Kept parallel with contactNames, so index f in both lists refers to the same contact.
     * matchContacts depends on that pairing.
     */
    List<String> contactNumbers;
    List<String> contactNames;
    /**
     * Number of distinct matching numbers from the last search. matchContacts resets it to 0 and
     * raises it once per new number, and loadSuggestions shows it when more than one number
     * matches.
     */
    int suggestionCount = 0;
    /**
     * Formatter for the device's country, created in onCreateView. afterTextChanged clears it and
     * feeds it every digit again on each pass, so its internal state always reflects the whole
     * field.
     */
    private AsYouTypeFormatter formatter;
    @BindView(R.id.txtNameSuggestion) TextView tvNameSuggestion;
    @BindView(R.id.txtNumberSuggestion) TextView tvNumberSuggestion;
    @BindView(R.id.txtSuggestionCount) TextView tvSuggestionCount;
    @BindView(R.id.txtTypeSuggestion)		TextView tvTypeSuggestion;
    private Drawable secondPlaceholderDrawable;
    private Drawable thirdPlaceholderDrawable;
    private EventBus eventBus;
    /**
     * Set when the user types, pastes or deletes a separator character. While it is set,
     * afterTextChanged stops reformatting, and it stays set until the field becomes empty.
     */
    private boolean formatterResetPending;

    private RelativeLayout suggestionContainer;
    private ImageView suggestionBadge;
    /**
     * Set by updateCallButton: true only for connection states 1 and 2, false for 0, 4 and 6.
     * Other states leave it unchanged.
     */
    private boolean callEnabled = true;
    /**
     * Static, so every instance shares it. The dialog launches in onClick set it, and
     * clearDialogOpen is the only code shown that resets it. While it is true, afterTextChanged
     * skips the suggestion search.
     */
    private static boolean dialogOpen;
    private ToolbarManager toolbarManager;
    private FabButtonManager fabButtonManager;
    /**
     * Time of the last accepted recents or find click, on the elapsedRealtime clock, used for the
     * one-second debounce in onClick.
     */
    private long lastRecentsClickTime = 0;

    /**
     * Press-state tint built in onCreateView: white while pressed, the theme's accent color
     * otherwise.
     */
    ColorStateList callButtonTint;

    /**
     * Created with the fragment, so it is tied to the looper of the thread that constructs it.
     * loadSuggestions posts all of its view updates through it.
     */
    private final MemorySafeHandler handler = new MemorySafeHandler(this);
    /**
     * Worker started by loadSuggestions. afterTextChanged interrupts it if it is still alive and
     * then drops the reference.
     */
    private Thread suggestionThread;
    /**
     * Most recent dialog shown from the recents, find or suggestion view. onClick has a local
     * variable of the same name, so it stores into this field through this.
     */
    private DialogFragment dialogFragment;
    /**
     * Search currently running, if any. afterTextChanged cancels it with interrupt and nulls it
     * before starting a new search.
     */
    LoadContactsAsyncTask loadContactsTask;
    /**
     * A single shared delete key-down event. Backspace dispatches it to the field, so deletion
     * behaves like the keyboard's delete key and follows the cursor and selection.
     */
    private final static KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Inflates and wires the dial pad only while currentPage is 2. Otherwise it returns null, the
     * fragment has no view, and the bound fields stay null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {
            // Binding has to happen right after inflation, because every later step uses the bound
            // buttons and views.
            rootView = inflater.inflate(2131427376, container, false);
            ButterKnife.bind(this, rootView);

            // The managers are created here and again in onResume if they are still null, which
            // happens when the view was not built here.
            initManagers();

            final View root = rootView;

            // Region codes are upper-case in libphonenumber, so the stored country ISO is
            // upper-cased before the formatter is requested.
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(Common.getInstance().getCountryIso().toUpperCase());
            resources = getResources();

            // All three placeholder fields are loaded from the same drawable resource.
            placeholderDrawable = resources.getDrawable(2131232318);
            secondPlaceholderDrawable = resources.getDrawable(2131232318);
            thirdPlaceholderDrawable = resources.getDrawable(2131232318);


            // These views are found by id rather than bound, and they must exist before
            // updateCallButton runs, because its empty-field branch uses the suggestion container,
            // badge and count.
            dialNumberField = (EditText) root.findViewById(R.id.dialNumber);

            suggestionLayout = (LinearLayout) root.findViewById(R.id.dialpadSuggestionView);
            suggestionPhotoView = (ImageView) root.findViewById(R.id.suggestionPhotoView);
            suggestionIconView = (ImageView) root.findViewById(R.id.suggestionTypeIcon);
            suggestionContainer = (RelativeLayout) root.findViewById(R.id.suggestionCountContainer);
            suggestionBadge = (ImageView) root.findViewById(R.id.suggestionBadge);
            recentsCountView = (TextView) root.findViewById(R.id.recentsCountText);
            int callState = NCEUpdateConnections.connectionState;

            // setBackgroundForState acts only when dialPadBackgroundLayout is non-null.
            updateCallButton();
            setBackgroundForState(NCEUpdateConnections.connectionState);

            btnZero.setEnabled(true);
            btnOne.setEnabled(true);
            btnTwo.setClickable(true);

            // The call button starts out disabled. refreshDialledNumber, run from onResume, puts
            // back any saved text and calls updateCallButton, which turns it on again when the
            // field is not empty.
            btnCall.setEnabled(false);
            suggestionLayout.setOnClickListener(this);

            // Every key and control reports to this fragment's onClick, which tells them apart by
            // view id.
            btnZero.setOnClickListener(this);
            btnOne.setOnClickListener(this);
            btnTwo.setOnClickListener(this);
            btnThree.setOnClickListener(this);
            btnFour.setOnClickListener(this);
            btnFive.setOnClickListener(this);
            btnSix.setOnClickListener(this);
            btnSeven.setOnClickListener(this);
            btnEight.setOnClickListener(this);
            btnNine.setOnClickListener(this);
            btnAsterisk.setOnClickListener(this);
            btnHash.setOnClickListener(this);
            btnAddContact.setOnClickListener(this);
            btnRecents.setOnClickListener(this);
            btnFind.setOnClickListener(this);
            suggestionContainer.setOnClickListener(this);
            btnBackSpace.setOnClickListener(this);
            btnCall.setOnClickListener(this);

            // Only these two keys have long-press actions: zero inserts a plus sign, and backspace
            // clears everything before the cursor.
            btnZero.setOnLongClickListener(this);
            btnBackSpace.setOnLongClickListener(this);

            // A tap on the field shows its cursor, its context menu is emptied, and the fragment
            // watches every text change for formatting and suggestions.
            dialNumberField.setOnClickListener(this);
            dialNumberField.setOnCreateContextMenuListener(this);
            dialNumberField.addTextChangedListener(this);

            // Returning false leaves the touch event to the EditText, so its normal handling goes
            // on.
            dialNumberField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return false;
                }
            });

             // ColorStateList uses the first state set that matches, so the pressed entry has to
             // come before the empty set, which matches every state. Swapping them would hide the
             // pressed color.
             int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] {}, // default
            };

            int[] colors;

            // Theme indexes 1 to 5 each pick their own accent color. Every other index, 0
            // included, uses the default color.
            switch (Common.getInstance().getThemeIndex()) {
                case 1:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099899)
                    };
                    break;
                case 2:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099904)
                    };
                    break;
                case 3:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099935)
                    };
                    break;
                case 4:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099920)
                    };
                    break;
                case 5:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099915)
                    };
                    break;

                default:
                    colors = new int[] {
                            Color.WHITE,
                            HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099930)
                    };
                    break;
            }

            // The tint is built here and kept in the field.
            callButtonTint = new ColorStateList(states, colors);

            // Turned on before setImageResource below so that vector drawable resources can load
            // through AppCompat.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // Add-contact icon per theme. Index 0 and the default case use the same resource.
            switch (Common.getInstance().getThemeIndex()) {
                case 0:
                    btnAddContact.setImageResource(2131231763);
                    break;

                case 1:
                    btnAddContact.setImageResource(2131231759);
                    break;

                case 2:
                    btnAddContact.setImageResource(2131231760);
                    break;

                case 3:
                    btnAddContact.setImageResource(2131231764);
                    break;

                case 4:
                    btnAddContact.setImageResource(2131231762);
                    break;

                case 5:
                    btnAddContact.setImageResource(2131231761);
                    break;

                default:
                    btnAddContact.setImageResource(2131231763);
                    break;
            }

            // Backspace icon per theme, chosen the same way as the add-contact icon, with index 0
            // and the default sharing one resource.
            switch (Common.getInstance().getThemeIndex()) {
                case 0:
                    btnBackSpace.setImageResource(2131231684);
                    break;

                case 1:
                    btnBackSpace.setImageResource(2131231675);
                    break;

                case 2:
                    btnBackSpace.setImageResource(2131231677);
                    break;

                case 3:
                    btnBackSpace.setImageResource(2131231686);
                    break;

                case 4:
                    btnBackSpace.setImageResource(2131231682);
                    break;

                case 5:
                    btnBackSpace.setImageResource(2131231679);
                    break;

                default:
                    btnBackSpace.setImageResource(2131231684);
                    break;
            }

            // setBackground exists from API 16 on. Older releases use the deprecated
            // setBackgroundDrawable. Each view fetches its own drawable, so the keys do not share
            // one state-holding background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                btnZero.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnOne.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnTwo.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnThree.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnFour.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnFive.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnSix.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnSeven.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnEight.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnNine.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnAsterisk.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnHash.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                relState.setBackground(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));

                line0.setBackground(getLineDrawable());
                line1.setBackground(getLineDrawable());
                line2.setBackground(getLineDrawable());
                line3.setBackground(getLineDrawable());
                line4.setBackground(getLineDrawable());
                line5.setBackground(getLineDrawable());
                line6.setBackground(getLineDrawable());
                line7.setBackground(getLineDrawable());
                line8.setBackground(getLineDrawable());
                line9.setBackground(getLineDrawable());
                lineHash.setBackground(getLineDrawable());
                lineAsterisk.setBackground(getLineDrawable());
            }
            else {
                // Same per-view backgrounds as the branch above, set through the pre-API-16 call.
                btnZero.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnOne.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnTwo.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnThree.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnFour.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnFive.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnSix.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnSeven.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnEight.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnNine.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnAsterisk.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                btnHash.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));
                relState.setBackgroundDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), getButtonBackgroundRes()));

                line0.setBackgroundDrawable(getLineDrawable());
                line1.setBackgroundDrawable(getLineDrawable());
                line2.setBackgroundDrawable(getLineDrawable());
                line3.setBackgroundDrawable(getLineDrawable());
                line4.setBackgroundDrawable(getLineDrawable());
                line5.setBackgroundDrawable(getLineDrawable());
                line6.setBackgroundDrawable(getLineDrawable());
                line7.setBackgroundDrawable(getLineDrawable());
                line8.setBackgroundDrawable(getLineDrawable());
                line9.setBackgroundDrawable(getLineDrawable());
                lineHash.setBackgroundDrawable(getLineDrawable());
                lineAsterisk.setBackgroundDrawable(getLineDrawable());
            }

            // EventBus throws when a subscriber registers twice, so the isRegistered check keeps a
            // rebuilt view from failing here. onDestroyView undoes this, which matches the view's
            // lifetime.
            eventBus = EventBus.getDefault();
            if(!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }

            return root;
        }

        // A null view means the fragment shows nothing for pages other than 2.
        return null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fills the parallel number and name lists only while currentPage is 2. On other pages
        // they stay null, and a search started later would have no lists to read.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {
            contacts = ContactManager.getInstance().getCachedContacts();
            StringBuilder builder = new StringBuilder();
            builder.append("size of cache ").append(contacts.size());

            contactNumbers = new ArrayList<>();
            contactNames = new ArrayList<>();

            // Splits each record on NUL and takes field 4 as the number and field 0 as the name.
            // For example "Ann\0a\0b\0c\0555" adds "555" and "Ann". A record with fewer than five
            // fields throws ArrayIndexOutOfBoundsException here.
            for (String contact: contacts) {
                contactNumbers.add(contact.split("\0")[4]);
                contactNames.add(contact.split("\0")[0]);
            }
        }
    }

    /**
     * Clearing the menu means a long press on the number field opens a context menu with no items.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets up the shared toolbar and main views for the dial pad only while it is the current
        // page.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {
            HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(false);
            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
            HalfPriceAndroidClientActivity.getInstance().hidePendingBar();
            HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();

            // The managers are null when onCreateView returned without building the view.
            if (fabButtonManager == null) {
                initManagers();
            }

            // Deferred by 200 ms so that the keyboard and the FAB are hidden after the view has
            // settled. Without the delay, they can appear again once layout completes.
            if (dialNumberField != null) {
                dialNumberField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.getInstance();
                        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                        fabButtonManager.hideFabNow();
                    }
                }, 200);
            }

            // Restores the toolbar state and sets the dial pad title before refreshDialledNumber
            // puts the saved number back.
            toolbarManager.loadState();
            toolbarManager.toolbar.setTitle(StringUtils.getString(2131624940));
            refreshDialledNumber();

            if (activity == null) {
                activity = HalfPriceAndroidClientActivity.getInstance();
            }

            // Runs the badge update through runOnUiThread. A count of zero or less hides the badge
            // with GONE, which frees its space.
            if (activity != null && recentsCountView != null) {
                activity.runOnUiThread(new Runnable() {

                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        final int recentsCount = Common.getInstance().getRecentsCount();

                        if (recentsCount > 0) {
                            recentsCountView.setVisibility(View.VISIBLE);
                            recentsCountView.bringToFront();
                            recentsCountView.setText(String.valueOf(recentsCount));
                        }
                        else {
                            recentsCountView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Hides the keyboard right away, in addition to the delayed hide above.
            Common.getInstance();
            Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the raw field text, separators included, so refreshDialledNumber can restore it on
        // the next resume.
        if (dialNumberField != null)
            Common.getInstance().saveDialledNumber(dialNumberField.getText().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters only when a registration is in place, matching the guarded register in
        // onCreateView.
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each call makes fresh manager instances and drops any earlier ones.
     */
    private void initManagers() {
        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
    }

    /**
     * Handles every key and control. Dialog launches are debounced, digit keys insert one
     * character at the cursor, and the call, backspace, add-contact and suggestion views each run
     * their own action.
     */
    @Override
    public void onClick(final View view) {
        // Recents and find share one timestamp, so a second press on either of them within 1000 ms
        // of the last accepted one is dropped. All other views skip the debounce.
        if (SystemClock.elapsedRealtime() - lastRecentsClickTime < 1000
                && (view == btnRecents || view == btnFind)) {
            return;
        }

        if (view == btnRecents || view == btnFind) {
            lastRecentsClickTime = SystemClock.elapsedRealtime();
        }

        // The cursor position is read before the switch, so the key character goes in where the
        // cursor was, even in the middle of the text.
        final int start = dialNumberField.getSelectionStart();
        String keyToAdd = null;
        DialogFragment dialogFragment;

        // Cases that return have finished their work. Cases that break only set keyToAdd, which is
        // inserted after the switch.
        switch (view.getId()) {
            // A tap on the field only shows the cursor, which afterTextChanged may have hidden.
            case R.id.dialNumber:
                dialNumberField.setCursorVisible(true);
                return;

            // Each numeric case below maps one key's view id to the single character that key
            // inserts.
            case 2131296491:
                keyToAdd = "0";
                break;

            case 2131296492:
                keyToAdd = "1";
                break;

            case 2131296493:
                keyToAdd = "2";
                break;

            case 2131296494:
                keyToAdd = "3";
                break;

            case 2131296495:
                keyToAdd = "4";
                break;

            case 2131296496:
                keyToAdd = "5";
                break;

            case 2131296497:
                keyToAdd = "6";
                break;

            case 2131296498:
                keyToAdd = "7";
                break;

            case 2131296499:
                keyToAdd = "8";
                break;

            case 2131296500:
                keyToAdd = "9";
                break;

            case 2131296512:
                keyToAdd = "*";
                break;

            case 2131296558:
                keyToAdd = "#";
                break;

            // Call button. READ_CONTACTS is checked first, then RECORD_AUDIO. If either is
            // missing, the permission is requested and the method returns without calling, and the
            // audio request passes the typed number along.
            case 2131296519:
                final String dialNumber = NullChecker.valueOrDefault(dialNumberField.getText().toString(), "");

                if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(),
                            Manifest.permission.READ_CONTACTS,
                            getResources().getString(2131625101),
                            801,
                            777,
                            PermissionUtils.VIEW_CALL_SCREEN);
                    return;
                }
                else if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO)) {
                    final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
                    PermissionUtils.requestPermissionWithMessage(activity, Manifest.permission.RECORD_AUDIO,
                            activity.getResources().getString(2131625103), 0, PermissionUtils.VIEW_CALL_SCREEN, dialNumber, "");

                    return;
                }
                else if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_CONTACTS) && PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO)) {
                    StringBuilder dmsg = new StringBuilder();
                    dmsg.append("Dialled Number [").append(dialNumber).append("]");

                    // When the typed text equals a particular string resource, the call is
                    // replaced by a confirmation dialog, and the field is cleared once the dialog
                    // is shown.
                    if (dialNumber.equals(VoopeeApplication.getAppContext().getString(2131624257))) {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(StringUtils.getString(2131624131));
                        alertDialogBuilder.setIcon(SipManager.getInstance().getHalfPriceService().getResources().getDrawable(2131232522));
                        alertDialogBuilder.setMessage(StringUtils.getString(2131624692));
                        alertDialogBuilder.setPositiveButton(StringUtils.getString(2131624837), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });

                        // Confirming makes the overflow menu item visible and stores
                        // isDebugEnabled as true in a private preferences file, then shows a
                        // snackbar.
                        alertDialogBuilder.setNegativeButton(StringUtils.getString(2131625565), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();

                                HalfPriceAndroidClientActivity.getInstance().setOverflowItemVisible(true);

                                // The preferences are opened through the application context of
                                // the service returned by getHalfPriceService.
                                final Context dummyContext = DialPadView.getHalfPriceService().getApplicationContext();
                                final String PREFS_NAME = "ph.privivex.nce.DebugInfoActivity.java";
                                final SharedPreferences settings = dummyContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                // Below Honeycomb the flag is written with the synchronous commit;
                                // otherwise it is written with the asynchronous apply.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    final SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("isDebugEnabled", true).commit();
                                } else {
                                    final SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("isDebugEnabled", true).apply();
                                }

                                SnackBarManager.show(dialNumberField, StringUtils.getString(2131624258));
                            }
                        });

                        final AlertDialog alertDialog = alertDialogBuilder.show();
                        // Clearing the field also fires the text watcher, which resets the
                        // suggestions and the call button.
                        dialNumberField.setText("");
                        return;
                    }

                    // The call is placed with the formatted text, separators included. An empty
                    // field shows a snackbar instead.
                    if (!"".equals(dialNumber)) {
                        NCECallServiceImpl.getInstance().makeCall(dialNumber, "");
                        return;

                    } else {
                        SnackBarManager.show(dialNumberField, StringUtils.getString(2131624347));
                        return;

                    }
                }
                return;

            // Backspace deletes through the shared key event, so the field decides what goes: the
            // selection, or the character before the cursor.
            case 2131296513:
                dialNumberField.dispatchKeyEvent(deleteKeyEvent);
                return;

            // Add contact needs WRITE_CONTACTS. With the permission, a bottom sheet titled with a
            // string plus the number opens, but only when the trimmed text is not empty. Without
            // it, the permission is requested.
            case 2131296507:
                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.WRITE_CONTACTS)) {
                    if (!dialNumberField.getText().toString().trim().equals("")) {
                        final BottomSheet.Builder addBuilder = new DialPadAddContactMaterialBottomSheet(getActivity());
                        addBuilder.title(StringUtils.getString(2131624943) + dialNumberField.getText().toString());
                        addBuilder.sheet(2131492873);
                        addBuilder.listener(new DialPadAddContactMaterialBottomSheet.dialpadMaterialSheetListener(1, dialNumberField.getText().toString()));
                        addBuilder.show();
                    }

                    return;
                }
                else {
                    PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(),
                            Manifest.permission.WRITE_CONTACTS,
                            StringUtils.getString(2131625101),
                            801,
                            777,
                            PermissionUtils.VIEW_CALL_SCREEN);
                    return;
                }

            // The dialog launches below share one pattern. show can throw IllegalStateException
            // when the fragment state is already saved; the exception is logged, and dialogOpen
            // stays unchanged because it is set only after show returns.
            case 2131296605:
                try {
                    dialogFragment = RecentsDialog.newInstance();
                    this.dialogFragment = dialogFragment;
                    dialogFragment.show(getChildFragmentManager(), "dialog");
                    dialogOpen = true;
                }
                catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                return;

            case 2131296552:
                try {
                    dialogFragment = FindContactsDialog.newInstance();
                    this.dialogFragment = dialogFragment;
                    dialogFragment.show(getChildFragmentManager(), "dialog");
                    dialogOpen = true;
                }
                catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                return;

            case R.id.dialpadSuggestionView:
                try {
                    dialogFragment = AutoSuggestDialog.newInstance();
                    this.dialogFragment = dialogFragment;
                    dialogFragment.show(getChildFragmentManager(), "dialog");
                    dialogOpen = true;
                }
                catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                return;

            // A tap on the suggestion count calls the first matched number directly. With no
            // suggestions it does nothing.
            case R.id.suggestionCountContainer:
                if (suggestions != null && !suggestions.isEmpty()) {
                    NCECallServiceImpl.getInstance().makeCall(suggestions.get(0), "");
                    return;
                }
                return;

        }

        // The insert fires the text watcher, which reformats the whole field and moves the cursor.
        if (keyToAdd != null)
            dialNumberField.getEditableText().insert(start, keyToAdd);
    }

    /**
     * Long-press handler. It inserts a plus sign from the zero key, or deletes everything before
     * the cursor from backspace. For example, "12345" with the cursor at 3 becomes "45".
     */
    @Override
    public boolean onLongClick(final View view) {
        final int start = dialNumberField.getSelectionStart();
        String keyToAdd = null;

        switch (view.getId()) {
            case 2131296491: {
                keyToAdd = "+";
                break;
            }

            // Deletes the range from 0 to the cursor, leaving any text after the cursor in place.
            case 2131296513: {
                dialNumberField.getEditableText().delete(0, start);
            }
        }

        if (keyToAdd != null)
            dialNumberField.getEditableText().insert(start, keyToAdd);

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Stores the picked item's text as the saved number, then reloads it into the field through
     * the posted refresh.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final String selectedItem = parent.getItemAtPosition(position).toString();
        Common.getInstance().saveDialledNumber(selectedItem);
        refreshDialledNumber();
    }

    /**
     * Set while afterTextChanged writes its own formatted text back. The replace call fires the
     * watcher callbacks again, and this flag makes them return at once.
     */
    private boolean updatingText = false;

    /**
     * Reformats the whole field, keeps the cursor next to the same digit, and restarts the contact
     * suggestion search.
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        // While a reset is pending, formatting stays off. The flag clears only once the field is
        // empty; for example, after a pasted "555-12", the flag holds until every character has
        // been deleted.
        if (formatterResetPending) {
            formatterResetPending = editable.length() != 0;
            formatter.clear();
            updateCallButton();
            return;
        }

        // Skips the pass that this method's own replace call fires.
        if (updatingText)
            return;

        final int callState = NCEUpdateConnections.connectionState;
        updateCallButton();

        // Index of the character just before the cursor. For "123" with the cursor at the end,
        // this is 2.
        final int selectionEnd = Selection.getSelectionEnd(editable) - 1;
        formatter.clear();

        final int length = editable.length();

        boolean hasFoundSelectionIndex = false;
        char previousDigit = 0;
        String formattedText = null;

        // Each digit is fed to the formatter one step late, so the digit fed when the flag is set
        // is the last digit at or before the cursor. For "123" with the cursor at the end: 1 and 2
        // are fed plainly, the flag is set at index 2, and 3 is fed after the loop with its
        // position remembered.
        for (int i = 0; i < length; i++) {
            final char c = editable.charAt(i);

            // Separators such as spaces and dashes are skipped. Digits and the other characters
            // isNonSeparator accepts, such as '*', '#' and '+', are fed to the formatter.
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (previousDigit != 0) {
                    formattedText = formatDigit(previousDigit, hasFoundSelectionIndex);
                    // Only fire once!
                    hasFoundSelectionIndex = false;
                }

                previousDigit = c;
            }

            if (i == selectionEnd) {
                hasFoundSelectionIndex = true;
            }
        }

        // Feeds the last digit, remembering its position when the cursor sat at or after it.
        if (previousDigit != 0) {
            formattedText = formatDigit(previousDigit, hasFoundSelectionIndex);
        }

        // Null here means the field held no dialable characters, and the search below is then not
        // started.
        dialledNumber = formattedText;

        // Suggestions are recomputed only when no dialog is open and the views are bound. Any
        // running search is cancelled and the worker interrupted, so results for older text do not
        // replace newer ones.
        if (!dialogOpen && tvSuggestionCount != null) {
            if (loadContactsTask != null) {
                loadContactsTask.cancel(true);
                loadContactsTask = null;
            }

            if (suggestionThread != null && suggestionThread.isAlive())
                suggestionThread.interrupt();

            suggestionThread = null;
            tvSuggestionCount.setText("");
            suggestionBadge.setVisibility(View.VISIBLE);
            suggestionContainer.setVisibility(View.VISIBLE);
            suggestionLayout.setVisibility(View.VISIBLE);
            // clearSuggestions runs after the visibility calls above, so the suggestion layout
            // ends up invisible while the count container and badge stay visible.
            clearSuggestions();

            if (suggestions != null)
                suggestions.clear();

            // A live timer is woken with notify, which needs its monitor held. Otherwise a new
            // timer is made whose runnable starts a fresh LoadContactsAsyncTask.
            if (dialledNumber != null && !TextUtils.isEmpty(dialledNumber)) {
                if (readyTimer != null && readyTimer.isAlive()) {
                    synchronized (readyTimer) {
                        readyTimer.notify();
                    }
                } else {
                    readyTimer = new ReadyTimer(new Runnable() {
                        @Override
                        public void run() {
                            loadContactsTask = new LoadContactsAsyncTask(DialPadView.this);
                            loadContactsTask.execute();
                        }
                    });

                    readyTimer.start();
                }
            }
        }

        // Writes the formatted text over the whole field and puts the cursor where the formatter
        // remembered it. updatingText blocks the callbacks this write fires.
        if (formattedText != null) {
            final int formattedTextLength = formattedText.length();
            new StringBuilder().append(formattedTextLength);

            updatingText = true;
            editable.replace(0, editable.length(), formattedText, 0, formattedText.length());
            Selection.setSelection(editable, formatter.getRememberedPosition());

            // Shows the cursor whenever dialledNumber is non-empty and hides it otherwise.
            if (!TextUtils.isEmpty(dialledNumber)
                    && (TextUtils.isEmpty(dialledNumber) || dialledNumber.length() > 0)) {
                dialNumberField.setCursorVisible(true);
            }
            else {
                dialNumberField.setCursorVisible(false);
            }

            updatingText = false;
        }
    }

    /**
     * count is the number of old characters about to be replaced. If they contain a separator, the
     * user is deleting one, so automatic formatting is suspended.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        if ((updatingText) || (formatterResetPending) || (count <= 0) || !hasSeparator(s, start,
                count))
            return;

        resetInputFormatter();
    }

    /**
     * count is the number of new characters. If they contain a separator, because it was typed or
     * pasted, automatic formatting is suspended the same way.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if ((updatingText) || (formatterResetPending) || (count <= 0) || !hasSeparator(s, start, count)) {
            return;
        }

        resetInputFormatter();
    }

    /**
     * Each call creates a new themed divider drawable for one divider view. Theme indexes 1 to 5
     * have their own resource, and every other index uses the default.
     */
    private static Drawable getLineDrawable() {
        Drawable drawable;

        switch (Common.getInstance().getThemeIndex()) {

            case 1:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230991);
                break;

            case 2:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230992);
                break;

            case 3:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230996);
                break;

            case 4:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230994);
                break;

            case 5:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230993);
                break;

            default:
                drawable = ContextCompat.getDrawable(VoopeeApplication.getAppContext(), 2131230995);
                break;
        }

        return drawable;
    }

    /**
     * Returns a resource id rather than a drawable, so each caller builds its own instance. Theme
     * indexes 1 to 5 have their own resource, and every other index uses the default.
     */
    private static int getButtonBackgroundRes() {
        int backgroundRes;

        switch (Common.getInstance().getThemeIndex()) {
            case 1:
                backgroundRes = 2131230997;
                break;

            case 2:
                backgroundRes = 2131230998;
                break;

            case 3:
                backgroundRes = 2131231002;
                break;

            case 4:
                backgroundRes = 2131231000;
                break;

            case 5:
                backgroundRes = 2131230999;
                break;

            default:
                backgroundRes = 2131231001;
        }

        return backgroundRes;
    }

    /**
     * Blanks the suggestion card. INVISIBLE keeps the card's space in the layout. It touches
     * views, so callers run it on the UI thread.
     */
    private void clearSuggestions() {
        tvNameSuggestion.setText("");
        tvNumberSuggestion.setText("");
        tvTypeSuggestion.setText("");
        suggestionIconView.setVisibility(View.INVISIBLE);
        suggestionPhotoView.setVisibility(View.INVISIBLE);
        suggestionLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Delivered on the main thread. Only COUNT_CLEARED is handled; other event types change
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RecentsEvent event) {
        if (event.type == RecentsEvent.COUNT_CLEARED) {
            recentsCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Static access to the service that the debug dialog uses for an application context.
     */
    public static HalfPriceService getHalfPriceService() {
        return SipManager.getInstance().getHalfPriceService();
    }

    /**
     * Updates the field and the saved copy in Common. It does not change the EditText.
     */
    public final void setDialledNumber(final String newDialledNumber) {
        dialledNumber = newDialledNumber;
        Common.getInstance().saveDialledNumber(dialledNumber);
    }

    /**
     * Returns early until the views are bound. With text, it enables the button, shows the
     * add-contact and backspace controls, and picks the button background from the connection
     * state.
     */
    public final void updateCallButton() {
        if (btnCall == null || dialNumberField == null)
            return;

        if (dialNumberField.getText().length() > 0) {
            btnCall.setEnabled(true);
            btnAddContact.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.addContactWord).setVisibility(View.VISIBLE);
            btnBackSpace.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.backSpaceWord).setVisibility(View.VISIBLE);
            final int registrationState = NCEUpdateConnections.connectionState;
            final boolean isEcoModeEnabled = Common.getInstance().isEcoModeEnabled();

            switch (registrationState) {

                // State 0 sets callEnabled to false. The second background call replaces the
                // first, and the button itself stays enabled.
                case 0: {
                    if (btnCall != null) {
                        btnCall.setBackgroundResource(2131232365);
                        btnCall.setBackgroundResource(2131232359);
                    }

                    callEnabled = false;
                    break;
                }

                // States 1 and 2 use one drawable. In eco mode its alpha is set to 100 out of 255;
                // otherwise it is fully opaque.
                case 1:
                case 2:
                {
                    final Drawable dCallBtn = VoopeeApplication.getAppContext().getResources().getDrawable(2131232358);
                    if (btnCall != null) {
                        btnCall.setBackgroundResource(2131232365);
                        btnCall.setBackgroundDrawable(dCallBtn);
                        if (isEcoModeEnabled) {
                            dCallBtn.setAlpha(100);
                        }
                        else {
                            dCallBtn.setAlpha(255);
                        }
                    }
                    callEnabled = true;
                    break;
                }

                // States 4 and 6 each get their own background and set callEnabled to false. Any
                // state not listed here leaves the background and callEnabled unchanged.
                case 4: {
                    if (btnCall != null) {
                        btnCall.setBackgroundResource(2131232365);
                        btnCall.setBackgroundResource(2131232360);
                    }

                    callEnabled = false;
                    break;
                }

                case 6:
                {
                    if (btnCall != null) {
                        btnCall.setBackgroundResource(2131232365);
                        btnCall.setBackgroundResource(2131232361);
                    }

                    callEnabled = false;
                    break;
                }

            }
        }

        else {
            // With an empty field, the add-contact and backspace buttons with their words and the
            // suggestion count are hidden, and the call button is disabled.
            btnAddContact.setVisibility(View.GONE);
            rootView.findViewById(R.id.addContactWord).setVisibility(View.GONE);
            btnBackSpace.setVisibility(View.GONE);
            rootView.findViewById(R.id.backSpaceWord).setVisibility(View.GONE);
            // These suggestion views must already be found, or this branch fails on the empty
            // field.
            tvSuggestionCount.setText("");
            suggestionContainer.setVisibility(View.GONE);
            suggestionBadge.setVisibility(View.GONE);
            btnCall.setEnabled(false);
            btnCall.setBackgroundResource(2131232362);
        }
    }

    /**
     * Sets the dial pad background by connection state, using the same cases as updateCallButton.
     * The background is cleared first so that a state with no case shows none. In eco mode, states
     * 1 and 2 use an alpha of 150.
     */
    @Deprecated
    public final void setBackgroundForState(final int callState) {
        if (dialPadBackgroundLayout != null) {
            final boolean isEcoModeEnabled = Common.getInstance().isEcoModeEnabled();

            dialPadBackgroundLayout.setBackgroundResource(0);

            switch (callState) {
                case 0:
                {
                    dialPadBackgroundLayout.setBackgroundResource(2131232635);
                    break;
                }

                case 1:
                case 2:
                {
                    final Drawable dPadBg = VoopeeApplication.getAppContext().getResources().getDrawable(2131232634);
                    dialPadBackgroundLayout.setBackgroundDrawable(dPadBg);
                    if (isEcoModeEnabled) {
                        dPadBg.setAlpha(150);
                    }
                    else {
                        dPadBg.setAlpha(255);
                    }

                    break;
                }

                case 4:
                {
                    dialPadBackgroundLayout.setBackgroundResource(2131232637);
                    break;
                }

                case 6:
                {
                    dialPadBackgroundLayout.setBackgroundResource(2131232636);
                    break;
                }
            }
        }
    }

    /**
     * Remembering the position makes the formatter's getRememberedPosition return where this digit
     * lands in the formatted output.
     */
    private String formatDigit(final char digit, boolean rememberPosition) {
        return rememberPosition ?
                formatter.inputDigitAndRememberPosition(digit) : formatter.inputDigit(digit);
    }

    /**
     * Also clears the formatter, and the next afterTextChanged sees the pending flag and skips
     * reformatting.
     */
    private void resetInputFormatter() {
        formatterResetPending = true;
        formatter.clear();
    }

    /**
     * Reports whether any character in text[start, start+count) is a separator, stopping at the
     * first one. For "55-1" with start 0 and count 4, the '-' gives true.
     */
    private static boolean hasSeparator(final CharSequence text, final int start, final int count) {
        boolean hasSeparator;
        hasSeparator = false;

        for (int i = start; i < start + count; i++) {
            char c = text.charAt(i);

            if (!PhoneNumberUtils.isNonSeparator(c)) {
                hasSeparator = true;
                break;
            }
        }

        return hasSeparator;
    }

    /**
     * Copies the current suggestions on the calling thread, which must be the UI thread because it
     * reads the field. The worker then posts the count, the card for the first match, and the hide
     * state through the handler.
     */
    public final void loadSuggestions() throws IndexOutOfBoundsException {
        final String typedText = dialNumberField.getText().toString();
        // The worker reads this copy, so clearing the shared list later does not change what it
        // shows.
        final List<String> matchedNumbers = new ArrayList<String>(suggestions);
        suggestionThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Interruption is checked once, as the worker starts. An interrupt that arrives
                // later does not stop the posts that follow.
                if (!Thread.interrupted()) {
                    if (matchedNumbers.size() > 0) {
                        // With one match the count shows "1". With more, it shows suggestionCount,
                        // which matchContacts set to the number of distinct matches.
                        if (matchedNumbers.size() == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvSuggestionCount.setText("1");
                                    suggestionContainer.setVisibility(View.VISIBLE);
                                    suggestionBadge.setVisibility(View.VISIBLE);
                                    suggestionLayout.setVisibility(View.VISIBLE);

                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvSuggestionCount.setText(String.valueOf(suggestionCount));
                                    suggestionContainer.setVisibility(View.VISIBLE);
                                    suggestionBadge.setVisibility(View.VISIBLE);

                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Cursor Number :: ")
                                            .append(String.valueOf(suggestionCount));
                                    suggestionLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // Builds the card for the first match with the typed text highlighted in
                        // both the name and the number. Any failure is swallowed, and the card
                        // stays as it was.
                        try {
                            final ContactCache contactCache = new ContactCache();

                            if (typedText.trim().length() != 0) {
                                final SpannableStringBuilder nameText = StringUtils.highlightName(ContactCache.getName(matchedNumbers.get(0)), typedText);
                                final SpannableStringBuilder numberText = StringUtils.highlightNumber(matchedNumbers.get(0), typedText, true);
                                final String typeText = ContactCache.getNumberType(matchedNumbers.get(0));

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cuts the name to 20 characters before display.
                                        final String shortName = StringUtils.truncate(nameText.toString(), 20);
                                        tvNameSuggestion.getTextSize();
                                        tvNameSuggestion.setText(ContactManager.toDisplayText(shortName));

                                        tvNumberSuggestion.setText(numberText);
                                        tvTypeSuggestion.setText(typeText + " - ");
                                        // The photo and the type icon are looked up by the
                                        // highlighted number's plain text.
                                        contactCache.loadPhoto(suggestionPhotoView, numberText.toString());
                                        ContactCache.loadTypeIcon(suggestionIconView, numberText.toString());
                                    }
                                });
                            }


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (suggestions.size() != 0) {
                                        if (ContactManager.getInstance().speedDialIndexes.get(StringUtils.normalizeNumber(suggestions.get(0))) != null) {
                                            int contactSpeedDialAssignmentIndex = ContactManager.getInstance().speedDialIndexes
                                                    .get(StringUtils.normalizeNumber(suggestions.get(0)))
                                                    .intValue();

                                        }
                                    }

                                }
                            });
                        } catch (Exception e2) {

                            e2.getMessage();
                        }
                    } else {
                        // With no matches, the count, badge and card are hidden, and the shared
                        // list is emptied on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvSuggestionCount.setText("");
                                suggestionContainer.setVisibility(View.GONE);
                                suggestionBadge.setVisibility(View.GONE);
                                clearSuggestions();

                                if (suggestions != null)
                                    suggestions.clear();

                            }
                        });
                    }
                }
            }

        });

        // Keeps a reference in suggestionThread so that the next edit can interrupt this worker.
        suggestionThread.start();
    }

    /**
     * Posted to the field's queue, so it runs on the UI thread after pending layout. setText fires
     * afterTextChanged, which formats the restored number and starts a search.
     */
    public final void refreshDialledNumber() {
        if (dialNumberField != null) {
            dialNumberField.post(new Runnable() {
                @Override
                public void run() {
                    dialledNumber = Common.getInstance().getDialledNumber();
                    setDialledNumber(dialledNumber);
                    dialNumberField.setText(dialledNumber);
                    // Moves the cursor to the end so that new keys append to the restored number.
                    dialNumberField.setSelection(dialNumberField.getText().toString().length());

                    final int callState = NCEUpdateConnections.connectionState;
                    updateCallButton();
                }
            });
        }
    }

    /**
     * Static, shared by every dial pad instance.
     */
    public static boolean isDialogOpen() {
        return dialogOpen;
    }

    /**
     * The only code shown that sets dialogOpen back to false, which lets suggestion searches run
     * again.
     */
    public static void clearDialogOpen() {
        dialogOpen = false;
    }

    /**
     * Holds a direct reference to the dial pad. Runnables posted with post skip handleMessage;
     * only messages with these what codes reach it.
     */
    static class MemorySafeHandler extends Handler {
        private DialPadView dialPad;
        public static final int SHOW_SUGGESTIONS = 0;
        public static final int HIDE_SUGGESTIONS = 1;

        public MemorySafeHandler(DialPadView dialPad) {
            this.dialPad = dialPad;
        }

        @Override
        public void handleMessage(final Message msg) {
            final DialPadView outer = dialPad;

            // SHOW_SUGGESTIONS runs loadSuggestions and swallows any exception. HIDE_SUGGESTIONS
            // blanks the card. Other codes are ignored.
            switch (msg.what) {
                case SHOW_SUGGESTIONS: {
                    try {
                        outer.loadSuggestions();
                    } catch (Exception e2) {
                        e2.getMessage();
                    }
                    break;
                }

                case HIDE_SUGGESTIONS: {
                    outer.clearSuggestions();
                    break;
                }

            }
        }
    }

    /**
     * doInBackground matches the contacts off the UI thread. After a normal finish, onPostExecute
     * runs loadSuggestions on the UI thread. After cancel, onCancelled runs instead and clears the
     * card.
     */
    static class LoadContactsAsyncTask extends AsyncTask<Void, Void, Void> {
        private DialPadView dialPad;

        public LoadContactsAsyncTask(DialPadView dialPad) {
            this.dialPad = dialPad;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            return matchContacts();
        }

        /**
         * Builds two regular expressions from the typed keys: one matches names, where each key
         * also stands for its letters, and one matches the digits of numbers. Each contact whose
         * name or number matches is added once.
         */
        private Void matchContacts() {
            final DialPadView dialPad = this.dialPad;
            final List<String> contactNumbers = dialPad.contactNumbers;
            final List<String> contactNames = dialPad.contactNames;
            // The shared list is replaced before matching, so UI-thread readers see an empty list
            // until the matches are added.
            dialPad.suggestions = Collections.synchronizedList(new ArrayList<String>());
            // The name pattern starts with a word boundary, so names match only from the start of
            // a word.
            String filterNumber = "\\b";
            String filterInteger = "";
            int dialledNumberLength = 0;

            // The value is read when the task runs, and that text is what gets matched.
            final String dialledNumber = dialPad.dialledNumber;
            if (dialledNumber != null)
                dialledNumberLength = dialledNumber.length();

            // Each digit also matches the letters printed on its keypad button.
            for (int i = 0; i < dialledNumberLength; i++) {
                // The trailing \s*\W* lets spaces and punctuation fall between the letters. For
                // "26" the name pattern becomes \b[2a-cA-C]\s*\W*[6m-oM-O]\s*\W* and the digit
                // pattern "26". '*', '#', '+' and other characters add nothing to either pattern.
                if (dialledNumber.charAt(i) == '1') {
                    filterNumber += "1\\s*\\W*";
                    filterInteger += "1";
                } else if (dialledNumber.charAt(i) == '2') {
                    filterNumber += "[2a-cA-C]\\s*\\W*";
                    filterInteger += "2";
                } else if (dialledNumber.charAt(i) == '3') {
                    filterNumber += "[3d-fD-F]\\s*\\W*";
                    filterInteger += "3";
                } else if (dialledNumber.charAt(i) == '4') {
                    filterNumber += "[4g-iG-I]\\s*\\W*";
                    filterInteger += "4";
                } else if (dialledNumber.charAt(i) == '5') {
                    filterNumber += "[5j-lJ-L]\\s*\\W*";
                    filterInteger += "5";
                } else if (dialledNumber.charAt(i) == '6') {
                    filterNumber += "[6m-oM-O]\\s*\\W*";
                    filterInteger += "6";
                } else if (dialledNumber.charAt(i) == '7') {
                    filterNumber += "[7p-sP-S]\\s*\\W*";
                    filterInteger += "7";
                } else if (dialledNumber.charAt(i) == '8') {
                    filterNumber += "[8t-vT-V]\\s*\\W*";
                    filterInteger += "8";
                } else if (dialledNumber.charAt(i) == '9') {
                    filterNumber += "[9w-zW-Z]\\s*\\W*";
                    filterInteger += "9";
                } else if (dialledNumber.charAt(i) == '*') {
                } else if (dialledNumber.charAt(i) == '0') {
                    filterNumber += "0\\s*\\W*";
                    filterInteger += "0";
                } else if (dialledNumber.charAt(i) == '#') {
                } else if (dialledNumber.charAt(i) == '+') {
                }
            }

            // Compile or match failures are caught below, and the suggestions gathered up to that
            // point are kept.
            try {
                final Pattern patternNumber = Pattern.compile(filterNumber);
                final Pattern patternInteger = Pattern.compile(filterInteger);
                boolean candidateFound = false;
                dialPad.suggestionCount = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("NUMBER SIZE").append(contactNumbers.size());
                for (int f = 0; f < contactNumbers.size(); f++) {
                    // Longer than the two characters of the leading \b means at least one key
                    // added a piece, so input made only of '*' or '#' skips name matching.
                    if (filterNumber.length() > 2) {
                        final String SCName = contactNames.get(f);
                        candidateFound = patternNumber.matcher(SCName).find();
                        if (candidateFound) {
                            sb = new StringBuilder();
                            sb.append("name: ").append(SCName).append(" found: ").append(candidateFound);
                        }
                    } else {
                        candidateFound = false;
                    }

                    // The number is tried only when the name did not match. Its digits are
                    // stripped first, and find matches anywhere in it, so "1-262" stripped to
                    // "1262" matches "26".
                    if (!candidateFound && filterInteger.length() > 0) {
                        final String strippedNumber = StringUtils.stripNonDigits(contactNumbers.get(f));

                        final Matcher matcher = patternInteger.matcher(strippedNumber);
                        candidateFound |= matcher.find();
                    }

                    if (candidateFound) {
                        // Contacts that share a number are counted and listed once. contains scans
                        // the whole list.
                        if (!dialPad.suggestions.contains(contactNumbers.get(f))) {
                            dialPad.suggestionCount++;
                            dialPad.suggestions.add(contactNumbers.get(f));
                        }
                    }
                }
            }

            catch (final ArrayIndexOutOfBoundsException ex) {
                // Logs the failure. The task then returns normally, so onPostExecute still runs.
                ex.getMessage().toString();
                ex.printStackTrace();
            } catch (final Exception e) {
                e.getMessage().toString();
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after cancel(true) from afterTextChanged, and blanks the card and
         * the list.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            final DialPadView dialPad = this.dialPad;
            dialPad.tvSuggestionCount.setText("");
            dialPad.clearSuggestions();

            if (dialPad.suggestions != null)
                dialPad.suggestions.clear();
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);

            final DialPadView dialPad = this.dialPad;

            // Checks dialledNumber as it is now, not as it was when matching ran. If the field was
            // emptied meanwhile, the card is cleared instead of shown.
            if (dialPad.dialledNumber != null && dialPad.dialledNumber.length() > 0) {
                try {
                    dialPad.loadSuggestions();
                } catch (Exception e2) {
                    e2.getMessage();
                }
            } else {
                dialPad.tvSuggestionCount.setText("");
                dialPad.suggestionLayout.setVisibility(View.INVISIBLE);
                dialPad.clearSuggestions();

                if (dialPad.suggestions != null)
                    dialPad.suggestions.clear();

            }
        }
    }
}
