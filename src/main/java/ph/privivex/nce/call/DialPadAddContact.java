/*
 * Shows a dialog of actions for one phone number held in contactNumber: create a contact, add it
 * to a contact, and in some cases call, message or add to a group. onCreate builds the option
 * strings, binds them through ListviewOptionAdapter, and dispatches clicks by comparing the tapped
 * string with the same resource strings, so each label must be distinct. The static isShowing flag
 * is raised in onCreate and onStart and lowered when the window detaches or a button click reaches
 * onClick. mode, contactNumber and activity are package-visible and must be set before showing,
 * since the click handler reads them.
 */
package ph.privivex.nce.call;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;
import ph.privivex.nce.utils.StringUtils;

public class DialPadAddContact extends OptimizedDialog implements View.OnClickListener {
    /**
     * The click handler reads these modes: MODE_MULTI and MODE_GROUP stay in the messages flow,
     * other modes switch to the dial pad, and only MODE_GROUP adds the group option.
     */
    public static int MODE_NONE = 0;
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;
    public static int MODE_GROUP = 3;

    /**
     * Static, so it is shared by all instances and can be checked from other code.
     */
    public static boolean isShowing = false;
    int mode;
    String contactNumber;
    private TextView titleView;
    private TextView numberView;
    private ListView optionList;
    private Button cancelButton;
    private ArrayList<String> options = new ArrayList<>();
    ListviewOptionAdapter optionAdapter;
    private PeopleManager peopleManager;
    HalfPriceAndroidClientActivity activity;
    private MessagesManager messagesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before content is set, so it precedes super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        isShowing = true;
        setContentView(2131427491);
        // The condition below reads this manager's state and smsDetailsView, so it is fetched
        // first from the main activity.
        if (messagesManager == null) {
            messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
        }
        // Clearing first keeps the list from growing if onCreate runs again on the same instance;
        // the first two entries are present in every case.
        options.clear();
        options.add(StringUtils.getString(2131624234));
        options.add(StringUtils.getString(2131623981));
        // The call and message actions are added only on page 3 of the main activity when the open
        // message thread has a non-empty groupId.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 &&
                (messagesManager.state != 4 ||
                 messagesManager.state != 7 ||
                 messagesManager.state != 6 ||
                 messagesManager.state != 13 ||
                 messagesManager.state != 14) &&
                messagesManager.smsDetailsView.messageThread != null && //thread not null...
                !TextUtils.isEmpty(messagesManager.smsDetailsView.messageThread.groupId)) {
            options.add(StringUtils.getString(2131624078));
            options.add(StringUtils.getString(2131624602));
        }
        // Appended last, so in MODE_GROUP on a group thread the list holds five entries.
        if (mode == MODE_GROUP)
            options.add(StringUtils.getString(2131625017));

        titleView = (TextView) findViewById(R.id.popup_title);
        numberView = (TextView) findViewById(R.id.popup_number);
        optionList = (ListView) findViewById(R.id.optionList);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        optionAdapter = new ListviewOptionAdapter(HalfPriceAndroidClientActivity.getInstance(), options);
        optionList.setAdapter(optionAdapter);
        titleView.setVisibility(View.VISIBLE);
        numberView.setVisibility(View.VISIBLE);

        titleView.setText(StringUtils.getString(2131624941));
        numberView.setText(contactNumber);

        titleView.setGravity(Gravity.CENTER);//Set the gravity of titleView and numberView to CENTER
        numberView.setGravity(Gravity.CENTER);

        // Clicks are matched by label text rather than by position because the list length varies
        // from two to five entries.
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                final String item = optionAdapter.items.get(pos);
                if (item.equals(StringUtils.getString(2131624234))) {
                    // Multi and group modes stay in the messages flow: currentPage becomes 1, then
                    // after a one-second pause the messages state becomes 2, or 10 when the mode
                    // is MODE_GROUP or the state is already 10.
                    if (mode == MODE_MULTI || mode == MODE_GROUP) {
                        activity.currentPage = 1;
                        activity.insertContact(contactNumber);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MessagesManager messagesManager = activity.messagesManager;

                        if (mode != MODE_GROUP && messagesManager.state != 10) {
                            if (mode != MODE_GROUP &&
                                 (messagesManager.state != 4 ||
                                  messagesManager.state != 7 ||
                                  messagesManager.state != 6 ||
                                  messagesManager.state != 13 ||
                                  messagesManager.state != 14))
                                messagesManager.setState(2);
                        } else
                            messagesManager.setState(10);
                    } else {
                        // Other modes show the dial pad, set exiting and page state 2, and only
                        // then start the insert.
                        activity.showDialPadPage();
                        HalfPriceAndroidClientActivity.exiting = true;
                        Common.getInstance().setPageState(2);
                        activity.insertContact(contactNumber);
                    }
                } else if (item.equals(StringUtils.getString(2131623981))) {
                    // Mirrors the branch above with pickContact in place of insertContact,
                    // including the pause and the choice between state 2 and 10.
                    if (mode == MODE_MULTI || mode == MODE_GROUP) {
                        activity.currentPage = 1;
                        activity.pickContact(contactNumber);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MessagesManager messagesManager = activity.messagesManager;

                        if (mode != MODE_GROUP && messagesManager.state != 10) {
                            if (mode != MODE_GROUP &&
                                 (messagesManager.state != 4 ||
                                  messagesManager.state != 7 ||
                                  messagesManager.state != 6 ||
                                  messagesManager.state != 13 ||
                                  messagesManager.state != 14))
                                messagesManager.setState(2);
                        } else
                            messagesManager.setState(10);
                    } else {
                        activity.showDialPadPage();
                        HalfPriceAndroidClientActivity.exiting = true;
                        Common.getInstance().setPageState(2);
                        activity.pickContact(contactNumber);
                    }
                } else if (item.equals(StringUtils.getString(2131624078))) {
                    // The pending number is cleared before calling; an empty number shows a
                    // message instead, and makeCall gets an empty second argument.
                    Common.getInstance().setPendingNumber("");
                    if (!TextUtils.isEmpty(contactNumber))
                        NCECallServiceImpl.getInstance().makeCall(contactNumber, "");
                    else SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624867));
                } else if (item.equals(StringUtils.getString(2131624602))) {
                    Common.getInstance().setPendingNumber("");
                    // This branch returns early on an empty number, so the dismiss at the end is
                    // skipped and the dialog stays open.
                    if (TextUtils.isEmpty(contactNumber)) {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624118));
                        return;
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Speed-chat pending state is cleared before the thread for contactNumber is
                    // opened.
                    SMSDetailsView.isSpeedChatPending = false;
                    Common.getInstance().setSpeedChatNumber("");
                    MessagesManager messages = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                    messages.openThread(contactNumber, true);
                    // state is assigned directly, without setState, before the session is reset
                    // and the messages page is shown.
                    messages.state = 2;
                    HalfPriceAndroidClientActivity.getInstance().resetSession();
                    HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
                } else if (item.equals(StringUtils.getString(2131625017))) {
                    // The group option does nothing unless the messages manager has a new-group
                    // view; otherwise a separate confirmation dialog is built.
                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView != null) {
                        final NewGroupFragment newGroup = HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView;
                        final String number = contactNumber;
                        final Dialog addToGroupDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
                        addToGroupDialog.setContentView(2131427706);
                        TextView title = (TextView) addToGroupDialog.findViewById(R.id.group_confirmation_title);
                        // The format string takes the number first and NewGroupFragment.mGroupName
                        // second.
                        title.setText(String.format(StringUtils.getString(2131625242),
                                                    number, NewGroupFragment.mGroupName));

                        // The ok view is looked up by a raw id and labelled with the same string
                        // as the group option.
                        TextView ok = (TextView) addToGroupDialog.findViewById(2131298247);
                        ok.setText(StringUtils.getString(2131625017));
                        addToGroupDialog.findViewById(R.id.group_call_mute).setVisibility(View.GONE);
                        ok.setVisibility(View.VISIBLE);
                        // One listener serves both buttons by view id. Cancel closes the
                        // confirmation dialog, and the link action adds the number to the group.
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.cancelButton:
                                        addToGroupDialog.cancel();
                                        break;
                                    case R.id.group_link_action:
                                        newGroup.addNumber(number);
                                        addToGroupDialog.dismiss();
                                        break;
                                }
                            }

                        };
                        addToGroupDialog.findViewById(R.id.group_link_action).setOnClickListener(onClickListener);
                        addToGroupDialog.findViewById(R.id.cancelButton).setOnClickListener(onClickListener);
                        addToGroupDialog.show();
                    }
                }
                // Closes this option dialog after each handled item; a confirmation dialog shown
                // above is a separate Dialog and stays open.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(this);
        peopleManager = HalfPriceAndroidClientActivity.getInstance().peopleManager;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onStart() {
        super.onStart();
        isShowing = true;
        // Width is fixed at 268 dp converted by Utils.dpToPx, height wraps the content, and the
        // window behind is dimmed to 30 percent.
        int width = Utils.dpToPx(268);
        getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
        getWindow().setDimAmount(0.3f);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing isShowing here also covers dismissals that never reach onClick, such as a back
        // press.
        isShowing = false;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is handled by id; any other view still falls through to clearing
        // isShowing and dismissing.
        switch (v.getId()) {
            case R.id.cancelButton:
                cancel();
                break;
            default:
                break;
        }
        isShowing = false;
        dismiss();
    }

    protected DialPadAddContact() {
        super(null);
    }
}
