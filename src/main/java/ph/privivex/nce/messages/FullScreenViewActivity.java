/*
 * Shows message media attachments full screen in a swipeable pager, with a footer for caption,
 * date and position, plus the sender in group chats. onCreate reads the intent extras, and
 * loadItems splits each NUL-separated entry into parallel lists that share one index per item.
 * onCreate and the page listener then fill the footer from those lists. A nonzero remainingTime or
 * a oneShotDir position switches to timed mode, which shows one item with a countdown and a secure
 * window. startTimer saves the remaining milliseconds per msgId in Prefs and finishes the
 * activity, and onPause reopens the viewer while an incoming item is still counting.
 */
package ph.privivex.nce.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.FileTouchImageView;

public class FullScreenViewActivity extends NCEBaseActivity {

    /**
     * True from onCreate until onDestroy, and readable by other classes without holding an
     * instance.
     */
    public static boolean active = false;
    CharSequence captionText;
    CharSequence contactName;
    /**
     * Parallel lists filled by loadItems, where entry i of each list describes the same shown
     * item, so all of them must be appended together. senders is filled only for group chats and
     * is read only when isGroup is true.
     */
    ArrayList<String> captions = new ArrayList<>();
    ArrayList<String> senders = new ArrayList<>();
    ArrayList<String> messageTypes = new ArrayList<>();
    ArrayList<String> filePaths = new ArrayList<>();
    ArrayList<String> itemIds = new ArrayList<>();
    ArrayList<String> msgIds = new ArrayList<>();
    boolean isGroup;
    public String currentItemId;
    public String msgId = "";
    public int messageType;
    /**
     * Milliseconds taken from the intent. Any nonzero value puts the screen in timed mode in both
     * loadItems and onCreate, and it keeps onPause from cancelling the countdown for non-incoming
     * types.
     */
    public long remainingTime;
    public TextView timerText;
    public boolean noTimer = true;
    /**
     * Whole seconds left, rewritten on each countdown tick.
     */
    public long secondsRemaining;
    @BindView(R.id.footer)
    public LinearLayout footer;
    @BindView(R.id.toolBar)
    public Toolbar mToolbar;
    private String address;
    private int currentIndex;
    private ArrayList<String> paths;
    private String position;
    private String groupId;
    @BindView(R.id.parent)
    FrameLayout parent;
    @BindView(R.id.view_pager)
    GalleryViewPager mViewPager;
    @BindView(R.id.mmsIndex)
    TextView mmsIndex;
    @BindView(R.id.mmsCaption)
    TextView mmsCaption;
    @BindView(R.id.mmsName)
    TextView mmsName;
    @BindView(R.id.mmsDate)
    TextView mmsDate;
    @BindView(R.id.mmsSender)
    TextView mmsSender;
    @BindView(R.id.llTimer)
    LinearLayout llTimer;
    private FilePagerAdapter pagerAdapter;
    private CountDownTimer countDownTimer;
    private Context appContext;
    private ArrayList<String> cachedPaths = new ArrayList<>();
    /**
     * Raw intent entries; each one splits on the NUL character into item id, message type, message
     * id, caption, timestamp and sender, in that order.
     */
    private String[] pathArray;
    private ArrayList<Long> timestamps = new ArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no viewer is
     * alive.
     */
    private static FullScreenViewActivity instance;
    /**
     * While this is true for an incoming item, onPause reopens the viewer. The back button,
     * navigation icon, call event and timer finish all clear it before calling finish, so their
     * close is not undone.
     */
    private boolean timerActive;
    private EventBus eventBus;

    public static FullScreenViewActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeUtils.applyTheme(this);
        // The window flag is set before super.onCreate and setContentView, so the layout is built
        // for a full-screen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        setContentView(R.layout.actionbar_activity);
        ButterKnife.bind(this);
        mToolbar.showOverflowMenu();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_left);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerActive = false;
                finish();
                // The back button and the countdown finish reset this shared flag as well.
                SMSDetailsView.isSpeedChatPending = false;
            }
        });

        // Registered for CallEvent so that a call closes the viewer; it is unregistered in
        // onDestroy.
        eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        ButterKnife.bind(this);

        // Keys read are path (the entry list), position, groupId, remainingTime (0 when absent)
        // and msgId.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paths = extras.getStringArrayList("path");
            position = extras.getString("position");
            groupId = extras.getString("groupId");
            remainingTime = extras.getLong("remainingTime");
            msgId = extras.getString("msgId");
        }
        instance = this;
        active = true;
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refreshState();
        }

        appContext = this.getApplicationContext();
        timerText = new TextView(this);
        // isGroup must be set before loadItems, because its timed branch reads it to decide
        // whether to build sender names.
        isGroup = !TextUtils.isEmpty(groupId);
        loadItems();


        // Starts on the item whose message id matches msgId; for example, msgIds [a, b, c] with
        // msgId b gives index 1. A null or empty msgId starts at the first item.
        currentIndex = msgId != null && !msgId.equals("") ? msgIds.indexOf(msgId) : 0;
        currentItemId = itemIds.get(currentIndex);
        // Type 1 is shown as received and any other value as sent, both here and in displayDate.
        messageType = Integer.valueOf(messageTypes.get(currentIndex));

        // In a group the name is the conversation title, fitted to the name view's text size.
        // Otherwise it comes from MessagesCache for the conversation's contact number, and the
        // current address is kept for the viewed notification in startTimer.
        if (isGroup) {
            contactName = ContactManager.getInstance().formatName(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.titleView.getText().toString(), mmsName.getTextSize());
        } else {
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.contactModel != null) {
                    MessagesCache.getInstance();
                    String sender = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.contactModel.number.toString();
                    float textSize = mmsName.getTextSize();
                    contactName = MessagesCache.getContactName(sender);
                }
            }

            if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress() != null)
                    address = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress();
            }
        }

        // Timed mode holds exactly one item, so the index label is hidden and the date uses the
        // first timestamp, with the label taken from string resources by messageType.
        if (position.contains(Constants.oneShotDir) || remainingTime != 0) {
            mmsIndex.setVisibility(View.GONE);
            mmsName.setText(StringUtils.formatName(contactName));
            String receivedDate = Utils.formatDate(timestamps.get(0), true);
            if (messageType == 1) {
                mmsDate.setText(String.format(VoopeeApplication.getAppContext().getString(R.string.received_on), receivedDate));
            } else {
                mmsDate.setText(String.format(VoopeeApplication.getAppContext().getString(R.string.sent_on), receivedDate));
            }
        } else {
            displayDate(currentIndex, messageType);
            mmsName.setText(contactName);
        }

        // Sender label for groups: an empty sender, or one equal to the own number, shows Me;
        // anything else is shown as loaded.
        if (isGroup) {
            String senderNum;
            if (TextUtils.isEmpty(senders.get(currentIndex)) || senders.get(currentIndex).equals(Common.getInstance().getOwnNumber())) {
                senderNum = "Me";
            } else {
                if (senders.get(currentIndex).matches("\\d+"))
                    senderNum = senders.get(currentIndex);
                else
                    senderNum = senders.get(currentIndex);
            }
            mmsSender.setVisibility(View.VISIBLE);
            mmsSender.setText(senderNum);

        } else {
            mmsSender.setVisibility(View.GONE);
        }

        // The adapter gets the resolved file paths, the raw entries and remainingTime;
        // setCurrentItem then opens the pager on the chosen item.
        pagerAdapter = new FilePagerAdapter(this, filePaths, pathArray);
        pagerAdapter.remainingTime = remainingTime;
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(currentIndex);

        // These sizes are 22sp and 19sp.
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mmsCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

        // The timer row stays hidden unless remainingTime is nonzero below.
        llTimer.setVisibility(View.GONE);
        mToolbar.bringToFront();

        timerText.setTextColor(Color.WHITE);
        mmsName.setTextColor(Color.WHITE);
        mmsCaption.setTextColor(Color.WHITE);
        mmsIndex.setTextColor(Color.WHITE);
        mmsCaption.setText("");

        // The label is one-based; for example, currentIndex 0 with three files reads 1 of 3.
        mmsIndex.setText(String.valueOf(currentIndex + 1) + " of " + filePaths.size());
        // The caption is the text after the first semicolon with newlines turned into spaces, so
        // x;hi\nthere becomes hi there. Without a semicolon, indexOf gives -1, the substring
        // starts at 0 and the whole string is kept.
        captionText = EmoticonParser.parse(captions.get(currentIndex).substring(captions.get(currentIndex).indexOf(";") + 1).replace("\n", " "), 19);
        displayCaption();

        // Timed mode sets FLAG_SECURE, which blocks screenshots and display on non-secure screens,
        // on API levels from HONEYCOMB up.
        if (remainingTime != 0) {
            noTimer = false;
            timerActive = true;
            llTimer.setVisibility(View.VISIBLE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        } else {
            noTimer = true;
            timerActive = false;
        }

        // On each swipe, the caption, item id, message id, type, index label and date are reread
        // at the new position from the parallel lists, along with the sender in groups. The page
        // view tagged fullscreen plus the position is given its file path.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                FileTouchImageView touchImageView = (FileTouchImageView) mViewPager.findViewWithTag("fullscreen" + position);
                String captionParts = captions.get(position).substring(captions.get(position).indexOf(";") + 1);
                captionParts = captionParts.replace("\n", " ");
                captionText = EmoticonParser.parse(captionParts, 19);
                currentItemId = itemIds.get(position);
                msgId = msgIds.get(position);
                messageType = Integer.parseInt(messageTypes.get(position));
                mmsIndex.setText(String.valueOf(position + 1) + " of " + filePaths.size());
                String senderNumber;
                if (isGroup) {
                    if (TextUtils.isEmpty(senders.get(position)) || senders.get(position).equals(Common.getInstance().getOwnNumber())) {
                        senderNumber = "Me";
                    } else {
                        if (senders.get(position).matches("\\d+"))
                            senderNumber = senders.get(position);
                        else
                            senderNumber = senders.get(position);
                    }
                    mmsSender.setText(senderNumber);
                }

                touchImageView.setUrl(filePaths.get(position));
                displayCaption();
                displayDate(position, messageType);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Common.getInstance();
        Common.updateActivity(HalfPriceAndroidClientActivity.getInstance());

        // Prefs holds the remaining milliseconds per message id and returns 7000 when none is
        // stored. A stored 0 runs a one-millisecond countdown whose onFinish closes the viewer at
        // once, and timerActive is already false so onPause does not reopen it.
        if (Prefs.getLong2(msgId, 7000) == 0) {
            remainingTime = 1;
            timerActive = false;
            SMSDetailsView.isSpeedChatPending = false;
            startTimer(remainingTime, msgId, currentItemId, timerText, messageType);
        }


    }

    /**
     * Rebuilds every parallel list from pathArray. In timed mode only the first entry is read, and
     * it is kept whatever its timer value. Otherwise an entry is kept only when its timer JSON
     * value is exactly 0, so entries with timers 0, 5, 0 yield two items and shown index 1 maps to
     * entry 2. File paths come from the path value read out of the item id field.
     */
    private void loadItems() {
        String[] metadata = new String[paths.size()];
        pathArray = new String[paths.size()];
        pathArray = paths.toArray(pathArray);
        filePaths = new ArrayList<>();
        msgIds = new ArrayList<>();
        captions = new ArrayList<>();
        timestamps = new ArrayList<>();
        senders = new ArrayList<>();
        messageTypes = new ArrayList<>();
        itemIds = new ArrayList<>();

        if (position.contains(Constants.oneShotDir) || remainingTime != 0) {
            // Fields in split order are item id, type, message id, caption, timestamp and sender;
            // an entry with fewer than six fields throws ArrayIndexOutOfBoundsException.
            String[] parts = pathArray[0].split("\0");
            String itemId = parts[0];
            String messageType = parts[1];
            String msgId = parts[2];
            String caption = parts[3];
            String timestamp = parts[4];
            String sender = parts[5];

            itemIds.add(itemId);
            filePaths.add(SmsMmsUtils.getJsonValue(itemId, "path"));
            messageTypes.add(messageType);
            captions.add(caption);
            timestamps.add(Long.valueOf(timestamp));
            msgIds.add(msgId);
            if (isGroup) {
                // Only the part of the sender before the first underscore is used as the number.
                // The own number shows Me, a known contact shows its display name, and anything
                // else shows the formatted number.
                String cnumber = sender.split("_")[0];
                cnumber = StringUtils.normalizeNumber(cnumber);
                String sender_display_name = "";

                if (Common.getInstance().getOwnNumber().equals(cnumber)) {
                    sender_display_name = "Me";
                } else {
                    if (ContactDetailsManager.hasContact(cnumber) && ContactDetailsManager.hasContactId(cnumber)) {
                        sender_display_name = ContactDetailsManager.getDisplayName2(cnumber);
                    } else {
                        sender_display_name = PhoneUtils.formatPhoneNumber(sender.split("_")[0]);
                    }
                }
                senders.add(sender_display_name);
            }
        } else {

            for (int i = 0; i < paths.size(); i++) {
                String[] parts = pathArray[i].split("\0");
                String itemId = parts[0];
                String messageType = parts[1];
                String msgId = parts[2];
                String caption = parts[3];
                String timestamp = parts[4];
                String sender = parts[5];
                metadata[i] = SmsMmsUtils.getJsonValue(pathArray[i], "timer");
                if (metadata[i].equals("0")) {
                    itemIds.add(itemId);
                    filePaths.add(SmsMmsUtils.getJsonValue(itemId, "path"));
                    messageTypes.add(messageType);
                    captions.add(caption);
                    timestamps.add(Long.valueOf(timestamp));
                    msgIds.add(msgId);
                    if (!TextUtils.isEmpty(groupId)) {
                        String cnumber = sender.split("_")[0];
                        cnumber = StringUtils.normalizeNumber(cnumber);
                        String sender_display_name = "";
                        if (Common.getInstance().getOwnNumber().equals(cnumber)) {
                            sender_display_name = "Me";
                        } else {
                            // Unlike the timed branch, this one also requires a display name
                            // before using the contact's name.
                            if (ContactDetailsManager.hasContact(cnumber) && ContactDetailsManager.hasContactId(cnumber) && ContactDetailsManager.hasDisplayName(cnumber)) {
                                sender_display_name = ContactDetailsManager.getDisplayName2(cnumber);
                            } else {
                                sender_display_name = PhoneUtils.formatPhoneNumber(sender.split("_")[0]);
                            }
                        }
                        senders.add(sender_display_name);
                    }
                }
            }
        }
    }

    /**
     * Replaces the timer row's content with timerText and runs a CountDownTimer that ticks every
     * second. A duration of exactly 2000 is shortened to 1000, shows 1 and, for incoming items,
     * sends the viewed notification at once. On each tick, an incoming item's remaining
     * milliseconds go to Prefs under msgId, so a relaunch from onPause resumes from there. The
     * viewed notification uses the first item's path and caption, which in timed mode is the only
     * item.
     */
    public final void startTimer(final long duration, final String msgId, final String itemId, final TextView timerText, final int messageType) {

        if (llTimer != null) {
            llTimer.removeAllViews();
            llTimer.addView(timerText);
        }

        long durationUsed = duration;
        if (duration == 2000) {
            durationUsed = 1000;
            timerText.setText("1");
            if (messageType == 1) {
                NCEMessageServiceImpl.getInstance().notifyMessageViewed(address, filePaths.get(0), captions.get(0), msgId);
            }
        }

        countDownTimer = new CountDownTimer(durationUsed, 1000) {

            @Override
            public final void onTick(long millisUntilFinished) {
                // Integer division drops the remainder; for example, 6500 ms left shows 6.
                secondsRemaining = millisUntilFinished / 1000;
                timerText.setText("" + secondsRemaining);

                if (messageType == 1) {
                    Prefs.putLong2(msgId, millisUntilFinished);

                    if (secondsRemaining == 1) {
                        NCEMessageServiceImpl.getInstance().notifyMessageViewed(address, filePaths.get(0), captions.get(0), msgId);
                    }
                }
            }

            @Override
            public final void onFinish() {
                timerActive = false;
                if (messageType == 1) {
                    // Stored when the countdown ends; because it is nonzero, it does not match the
                    // zero check in onCreate.
                    Prefs.putLong2(msgId, -1);
                }
                finish();
                SMSDetailsView.isSpeedChatPending = false;
            }
        };
        countDownTimer.start();
    }


    /**
     * For incoming items with a running countdown, leaving the screen starts a fresh copy of the
     * viewer with the saved remaining time, unless a call screen is active. NEW_TASK is needed
     * because the start goes through the application context. For other types, the timer is
     * cancelled only when remainingTime is 0.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (messageType == 1) {
            if (timerActive && !CallScreenActivity.isActive) {
                Intent in = new Intent(this, FullScreenViewActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("path", paths);
                in.putExtra("position", position);
                in.putExtra("groupId", groupId);
                in.putExtra("msgId", msgId);
                in.putExtra("remainingTime", Prefs.getLong2(msgId, 7000));
                in.putExtra("messageType", messageType);
                getApplication().startActivity(in);
            }
        } else {
            if (remainingTime != 0) {
                // do nothing
            } else if (countDownTimer != null)
                countDownTimer.cancel();
        }
    }

    /**
     * Clears the static instance and active flag, unregisters from EventBus and asks the SIP
     * half-price service to refresh its state, as onCreate does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        active = false;
        if (eventBus.isRegistered(this))
            eventBus.unregister(this);

        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refreshState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        timerActive = false;

        finish();
        SMSDetailsView.isSpeedChatPending = false;
    }

    /**
     * Closes the viewer when a CallEvent of TYPE_CALL arrives, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallEvent event) {
        if (event.type == CallEvent.TYPE_CALL) {
            timerActive = false;
            finish();
        }
    }

    /**
     * Hides the caption row when captionText equals the empty string, and otherwise shows it with
     * that text.
     */
    public final void displayCaption() {
        if (captionText.equals("")) {
            mmsCaption.setVisibility(View.GONE);
        } else {
            mmsCaption.setVisibility(View.VISIBLE);
            mmsCaption.setText(captionText);
        }
    }

    /**
     * currentIndex indexes the filtered timestamps list. isMessageIn 1 shows Received on, and any
     * other value shows Sent on.
     */
    public final void displayDate(int currentIndex, int isMessageIn) {
        String displayDate = Utils.formatDate(Long.valueOf(timestamps.get(currentIndex)), true);
        if (isMessageIn == 1) {
            mmsDate.setText("Received on " + displayDate);
        } else {
            mmsDate.setText("Sent on " + displayDate);
        }
    }
}
