package ph.privivex.nce.messages;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class MessagesManager {

    public static final String TAG = MessagesManager.class.getSimpleName();

    protected TextView titleView;

    public MessagesThreadView threadView;
    public SMSDetailsView smsDetailsView;
    public MessageRecipientSelectionActivity recipientSelection;
    public NewGroupSaveActivity groupSaveView;
    public NewGroupFragment newGroupView;

    public int state = 1;

    public boolean isSpecialRecipient = false;

    /** The conversation open on the messages page; null while the conversation list shows. */
    public MessageThread openThread;
    /** The address of the conversation last opened: a number, or a group's members joined with ';'. */
    public String currentRecipient = "";
    /** The contact of the conversation last opened. */
    public SelectedContact selectedContact = new SelectedContact();

    /** The contact of the open conversation, as the contact card and the group screens read it. */
    public class SelectedContact {
        public String contactId;
        public String phoneNumber;
        /** The numbers of the conversation; several are joined with ';'. */
        public String recipients = "";

        public final String getContactId() {
            return contactId;
        }

        /** The numbers of the open conversation joined with ';', or this contact's number alone. */
        public final String buildRecipients() {
            String address = smsDetailsView != null ? smsDetailsView.getCurrentAddress() : null;
            return !TextUtils.isEmpty(address) ? address : (phoneNumber != null ? phoneNumber : "");
        }
    }

    private static int badgeCount;

    private LinearLayout rootLayout;

    private LinearLayout container;

    public static boolean videoCamFromBack = false;

    private static FabButtonManager fabManager;

    private static ToolbarManager toolbarManager;

    private static AvatarManager avatarManager;

    /**
     * Stores the unread message count and refreshes the launcher, tab and bottom bar badges.
     */
    public final static void updateBadge(int count) {
        Common.getInstance().setUnreadMessageCount(count);
        int vpCount = Common.getInstance().getMissedCallCount() + Common.getInstance().getUnreadMessageCount() + Common.getInstance().getVoicemailCount() + Common.getInstance().getNotificationCount() + Common.getInstance().getRequestCount();
        Common.getInstance().setTotalBadgeCount(vpCount);
        ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());
        badgeCount = count;
        NotificationManager manager = (NotificationManager) VoopeeApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (badgeCount > 0) {
            if(HalfPriceAndroidClientActivity.getInstance() != null) {

                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.tab(2)
                                    .icon(R.drawable.ic_message_mti);
                            builder.hasBadge = true;
                            builder.build();
                        }
                    }
                });
            }

            if(HalfPriceAndroidClientActivity.getInstance() != null) {

                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.tab(2)
                                    .icon(R.drawable.ic_message_mti);
                            builder.hasBadge = true;
                            builder.badgeCount = badgeCount;
                            builder.build();
                        }

                        if(HalfPriceAndroidClientActivity.getInstance().bottomBar != null) {
                            BottomBarTab tab = HalfPriceAndroidClientActivity.getInstance().bottomBar.getTabWithId(R.id.tab_messages);
                            if (tab != null) {
                                tab.setBadgeCount(badgeCount);
                            }
                        }

                    }
                });
            }
        }else {
            if(HalfPriceAndroidClientActivity.getInstance() != null) {

                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.tab(2)
                                    .icon(R.drawable.ic_message_mti);
                            builder.hasBadge = false;
                            builder.build();
                        }

                        if(HalfPriceAndroidClientActivity.getInstance().bottomBar != null) {
                            BottomBarTab tab = HalfPriceAndroidClientActivity.getInstance().bottomBar.getTabWithId(R.id.tab_messages);
                            if(tab != null) {
                                tab.removeBadge();
                            }
                        }
                    }
                });
            }

            manager.cancel(R.id.pd_notification_id);

            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
                    HalfPriceAndroidClientActivity.getInstance().currentTab = HalfPriceAndroidClientActivity.getInstance().messagesManager.state;
                }
                boolean tazt = (HalfPriceAndroidClientActivity.getInstance().currentTab == 1
                        && HalfPriceAndroidClientActivity.getInstance().currentPage == 3);

                if (tazt) {

                    new StringBuilder().append(TAG).append("1");
                    fabManager.setupMessagesFab();

                }
            }
        }
    }

    public final static void forwardToMainActivity(String number, String cardId) {
        HalfPriceAndroidClientActivity.getInstance().handleContactChange(number, cardId);
    }

    /**
     * Shows again the messages page that belongs to the current state.
     */
    public final void loadLastMessagesPage() {
        new StringBuilder().append("SMS loadLastMessagesPage:: state:: ").append(state);

        switch (state) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 16:
            case 15:
                showSmsDetails();
                HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                if (smsDetailsView != null) {
                    new StringBuilder().append("smsDetailsView.getCurrentAddress():: ").append(smsDetailsView.getCurrentAddress2());
                    new StringBuilder().append("smsDetailsView.getCurrentGroupId():: ").append(smsDetailsView.getCurrentGroupId2());
                    new StringBuilder().append("HalfPriceAndroidClientActivity.getMainInstance().getCurAddrToThread():: ").
                            append(HalfPriceAndroidClientActivity.getInstance().currentAddress);
                }

                if (smsDetailsView != null &&
                        ((smsDetailsView.getCurrentAddress2() != null &&
                                !smsDetailsView.getCurrentAddress2().equals("")) || (smsDetailsView.getCurrentGroupId2() != null &&
                                !TextUtils.isEmpty(smsDetailsView.getCurrentGroupId2())) || !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().currentAddress))) {
                    String address = (!TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().currentAddress)) ? HalfPriceAndroidClientActivity.getInstance().currentAddress : smsDetailsView.getCurrentAddress2();
                    String aGroupName = smsDetailsView.messageThread != null ? smsDetailsView.messageThread.groupId : null;
                    new StringBuilder().append("SMSDetailsView.reload:: ").append(SMSDetailsView.isSpeedChatPending);

                    if (!TextUtils.isEmpty(aGroupName)) {
                        loadThread(smsDetailsView.messageThread, true);
                    } else if (!TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().currentAddress) &&
                                HalfPriceAndroidClientActivity.getInstance().currentAddress.startsWith("VOOPEEGROUP:") ) {
                        String groupAddress = HalfPriceAndroidClientActivity.getInstance().currentAddress.replace("VOOPEEGROUP:", "");
                        String[] groupDetails = SmsMmsUtils.getMessageDetails(groupAddress);
                        updateDetails(groupAddress, groupDetails[1], groupDetails[0], false, groupDetails[3]);

                    } else  {
                        openThread(address, false);
                    }
                    SMSDetailsView.isSpeedChatPending = false;

                } else {
                    new StringBuilder().append("NUMBER_FROM_CONTACTS::").append(HalfPriceAndroidClientActivity.getInstance().currentAddress);
                    if (HalfPriceAndroidClientActivity.getInstance().currentAddress != null && 
                            !HalfPriceAndroidClientActivity.getInstance().currentAddress.trim().equals("") && 
                            !HalfPriceAndroidClientActivity.getInstance().currentAddress.trim().equals("New messages")) {

                    } else {
                        showMessagesThread();
                        if (threadView != null && !threadView.isSelecting) {
                            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
                        }
                    }
                }

                new StringBuilder().append("isVideoCamFromBack::").append(videoCamFromBack);
                new StringBuilder().append("getSmsDetailsView().getMMSPreviewFragment() != null::").append(smsDetailsView.mmsPreviewFragment != null);
                if (smsDetailsView != null && smsDetailsView.mmsPreviewFragment != null &&
                            videoCamFromBack) {

                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.currentIndex = 0;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.refreshPreview();
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.restoreComposeState();
                }
                break;
            case 10:
                showNewGroupFragment();
                break;
            case 9:
                showGroupSave() ;
                break;
            case 8:
                HalfPriceAndroidClientActivity.getInstance().hideMainViews();

                if(!isSpecialRecipient && recipientSelection.messageRecipientType != 2 && recipientSelection.messageRecipientType != 3) {
                    new StringBuilder().append("getMessageRecipientType :: ").append(recipientSelection.messageRecipientType);
                    showRecipient("", recipientSelection.messageRecipientType, "");
                }
                new StringBuilder().append("SMS loadLastMessagesPage:: isVideoCamFromBack:: ").append(videoCamFromBack);

                if (recipientSelection != null && recipientSelection.mmsPreviewFragment != null) {

                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.currentIndex = 0;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.refreshPreview();
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.restoreAttachmentUi();
                }

                break;
            case 3:

                if (
                        HalfPriceAndroidClientActivity.getInstance().currentAddress != null &&

                        !HalfPriceAndroidClientActivity.getInstance().currentAddress.trim().equals("") &&

                        !HalfPriceAndroidClientActivity.getInstance().currentAddress.trim().equals("New messages")
                    ) {

                } else {
                    showMessagesThread();
                    if (threadView != null && !threadView.isSelecting && HalfPriceAndroidClientActivity.getInstance().contactNumber == null) {
                        HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
                    }
                }

                break;
            case 1:
                HalfPriceAndroidClientActivity.messagesSubPageShown = false;
                showMessagesThread();

                if (threadView != null && !threadView.isSelecting && HalfPriceAndroidClientActivity.getInstance().contactNumber == null) {
                    HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
                    new StringBuilder().append(TAG).append("2");
                    fabManager.setupMessagesFab();
                }

                break;
        }
    }

    public final void hideContainer() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        });
    }

    public final void showContainer() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                container.bringToFront();

                if (threadView != null) {
                    threadView.hideEmptyViews();
                }
            }
        });

    }

    public final void setState(int state) {

        this.state = state;

        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MessagesManager.this.state == 2 || MessagesManager.this.state == 4 || MessagesManager.this.state == 5 ||
                        MessagesManager.this.state == 6 || MessagesManager.this.state == 7 || MessagesManager.this.state == 13
                        || MessagesManager.this.state == 14) {
                    showSmsDetails();

                } else if (MessagesManager.this.state == 1) {
                    showMessagesThread();
                    ((InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                }
            }
        });
    }

    public MessagesManager(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
        // the messages page's own container; R.id.fragment_container is the More page's
        container = (LinearLayout) this.rootLayout.findViewById(R.id.messages_fragment_container);
        titleView = (TextView) this.rootLayout.findViewById(R.id.messages_title);

        threadView = new MessagesThreadView();
        smsDetailsView = new SMSDetailsView();
        recipientSelection = new MessageRecipientSelectionActivity();
        groupSaveView = new NewGroupSaveActivity();
        newGroupView = new NewGroupFragment();
        fabManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();
    }

    /** Opens the open conversation again under the subject (its mute ended on the group screen). */
    public final void openConversation(String[] recipients, String subject, String address, boolean isSpeedMessage,
            long date) {
        smsDetailsView.messageThread.subject = subject;
        loadThread(smsDetailsView.messageThread, true);
    }

    public final void loadThread(MessageThread mt, boolean fromInside) {
        String address = mt.address;

        String groupId = mt.groupId;
        CharSequence aGroupName = mt.groupName;
        String aGroupMembers = mt.groupMembers;

        boolean isGroup = mt.isGroup;


        if (mt.threadId == -1) {
            mt.threadId = 0;
        }

        smsDetailsView.setMessageThread(mt);

        openThread = mt;
        currentRecipient = address != null ? address : "";
        ContactInfo contact = isGroup ? null : ContactManager.getInstance().contactsByNumber.get(address);
        selectedContact.contactId = contact != null ? contact.getContactId() : null;
        selectedContact.phoneNumber = address;
        selectedContact.recipients = currentRecipient;

        if (isGroup) {
            smsDetailsView.groupInfo = null;
            updateDetails(groupId, aGroupName, address, false, aGroupMembers);
        } else {
            smsDetailsView.openConversation(address, false);
        }
    }

    public final void showNewGroup(String[] aThreadListAddress, String aName, String aNickName,
                              boolean IsMyGroup, long aMuteTime) {
        if (newGroupView == null) {
            newGroupView = new NewGroupFragment();
        }

        if (IsMyGroup) {
            aThreadListAddress[aThreadListAddress.length - 1] = Common.getInstance().getMyNumber();
            if (TextUtils.isEmpty(aNickName)) {
                aNickName = "";
            }
        }

        if (newGroupView != null) {
            if (!newGroupView.isAdded()) {
                Bundle bundle = new Bundle();
                bundle.putStringArray("phone_numbers", aThreadListAddress);
                bundle.putString("group_name", aName);
                bundle.putString("groupAddress", aNickName);
                bundle.putBoolean("isSpeedChat", IsMyGroup);
                bundle.putLong("mute_duration", aMuteTime);

                newGroupView.setArguments(bundle);
                showNewGroupFragment();
            }
        }
    }

    public final void showGroupSave() {
        if (groupSaveView == null) {
            groupSaveView = new NewGroupSaveActivity();
        }
        if(HalfPriceAndroidClientActivity.getInstance().isFinishing() || groupSaveView.isAdded()) {
            return;
        }

        state = 9;
        FragmentManager ft = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ftt = ft.beginTransaction();
        ftt.replace(R.id.recycler_view_container, groupSaveView);
        try {
            ftt.commitAllowingStateLoss();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }

        HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        HalfPriceAndroidClientActivity.refreshState();

        if (threadView != null && threadView.getRecyclerView() != null) {
            threadView.getRecyclerView().setVisibility(View.GONE);
        }
    }

    public final void showNewGroupFragment() {
        SMSDetailsView.shouldRestoreUnread = true;
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        if (newGroupView == null) {
            newGroupView = new NewGroupFragment();
        }

        if (HalfPriceAndroidClientActivity.getInstance().isFinishing() || newGroupView.isAdded()) {
            return;
        }

        state = 10;
        FragmentManager ft = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ftt = ft.beginTransaction();
        ftt.replace(R.id.recycler_view_container, newGroupView);

        try {
            ftt.commitAllowingStateLoss();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
        HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        HalfPriceAndroidClientActivity.refreshState();

        if (threadView != null && threadView.getRecyclerView() != null) {
            threadView.getRecyclerView().setVisibility(View.GONE);
        }
    }

    public final void showRecipient(String aMessageBody, int messageRecipientType, String aShareContactDetails) {
        showRecipient(aMessageBody, messageRecipientType, aShareContactDetails, null, "", false);
    }

    public final void showRecipient(String aMessageBody, String aShareContactDetails, String aSocialLoginId) {
        showRecipient(aMessageBody, 1, aShareContactDetails, null, aSocialLoginId, false);
    }

    public final void showRecipient(String aMessageBody, int messageRecipientType, String aShareContactDetails, List<String> brandFriendList, String curAddrToThread, boolean isOneMusic) {
        if (recipientSelection == null) {
            recipientSelection = new MessageRecipientSelectionActivity();
        }

        state = 8;
        recipientSelection.messageRecipientType = messageRecipientType;
        recipientSelection.shareContactDetails = aShareContactDetails;

        Bundle bundle = new Bundle();

        if (messageRecipientType == 1 ||
                messageRecipientType == 2 ||
                        messageRecipientType == 5 ||
                                messageRecipientType == 4) {
            isSpecialRecipient = true;
            MessageRecipientSelectionActivity.setThreadSelectionMode();
        } else {
            isSpecialRecipient = false;
        }






        if (messageRecipientType == 4 && aMessageBody.equals("")) {

        }else {

            new StringBuilder().append("showRecipient(").append(aMessageBody).append(")");
            HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager().executePendingTransactions();

            new StringBuilder().append("messageRecipientSelection.isAdded()::").append(recipientSelection.isAdded());
            bundle.putInt("type", messageRecipientType);
            bundle.putString("path", aMessageBody);
            bundle.putString("shareContactDetails", aShareContactDetails);
            bundle.putString("shortUrl", curAddrToThread);
            bundle.putBoolean("isOneMusic", isOneMusic);
            if (brandFriendList != null) {
                bundle.putStringArrayList("groupMembers", new ArrayList<String>(brandFriendList));
                new StringBuilder().append("putting groupMembers").append((new ArrayList<String>(brandFriendList)).toString());
            }

            if (HalfPriceAndroidClientActivity.getInstance().isFinishing() || recipientSelection.isAdded()) {
                recipientSelection.onResume();

                hideContainer();

            } else {
                HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                HalfPriceAndroidClientActivity.refreshState();

                state = 8;
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                FragmentManager ft = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();

                recipientSelection.setArguments(bundle);

                ftt.replace(R.id.recycler_view_container, recipientSelection);
                try {
                    ftt.commitAllowingStateLoss();
                }catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                if (threadView != null && threadView.getRecyclerView() != null) {
                    threadView.getRecyclerView().setVisibility(View.GONE);
                }
            }
        }
    }

    public final void showMessagesThread() {
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        Common.getInstance();
        Common.applySettings(HalfPriceAndroidClientActivity.getInstance());
        if (threadView == null) {
            threadView = new MessagesThreadView();
        }


        if (HalfPriceAndroidClientActivity.getInstance().isFinishing() || threadView.isAdded()) {
            threadView.onResume();
            hideContainer();
            return;
        }

        HalfPriceAndroidClientActivity.getInstance().showBanner();
        state = 1;
        openThread = null;



        FragmentManager ft = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ftt = ft.beginTransaction();
        ftt.replace(R.id.recycler_view_container, threadView);
        try {
            ftt.commitAllowingStateLoss();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (threadView != null && !threadView.isSelecting) {
            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
        }

        if (threadView != null && threadView.getRecyclerView() != null) {
            threadView.getRecyclerView().setVisibility(View.VISIBLE);
        }
    }

    /** Makes the conversation view that a notification's conversation opens in. */
    public final void initChatDetails() {
        smsDetailsView = new SMSDetailsView();
    }

    public final void showSmsDetails() {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                if (smsDetailsView == null) {
                    smsDetailsView = new SMSDetailsView();
                }

                if (recipientSelection != null && recipientSelection.selectedRecipients != null &&
                        recipientSelection.selectedRecipients.size() > 0) {

                    recipientSelection.selectedRecipients.clear();
                    MessageRecipientSelectionActivity.pendingLoad = false;
                }

                if (HalfPriceAndroidClientActivity.getInstance().isFinishing() || smsDetailsView.isAdded()) {
                    smsDetailsView.refreshThreadView(false);
                    return;
                }

                FragmentManager ft =  HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.recycler_view_container, smsDetailsView);
                try {
                    ftt.commitAllowingStateLoss();
                }catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                if (threadView != null && threadView.getRecyclerView() != null) {
                    threadView.getRecyclerView().setVisibility(View.GONE);
                }
            }});
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public final SMSDetailsView getSmsDetailsView2() {
        return smsDetailsView;
    }

    public final MessagesThreadView getThreadView() {
        return threadView;
    }

    public final MessageRecipientSelectionActivity getRecipientSelection() {
        return recipientSelection;
    }



    public final int getState() {
        return state;
    }

    /** The recipient picker changed what it lists: the toolbar menu is built again for it. */
    public final void refresh() {
        toolbarManager.updateToolbar(TAG, null);
    }

    /** The open conversation changed: the toolbar menu is built again for it, as refresh does. */
    public final void updateToolbar() {
        refresh();
    }

    /** The compose bar of the open conversation went away: the keyboard goes with it. */
    public final void onSmsLayoutHidden() {
        ((InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
    }

    /** The compose bar is back: the toolbar menu is built again for the conversation. */
    public final void onSmsLayoutShown() {
        toolbarManager.updateToolbar(TAG, null);
    }

    public final void openThread(String address, boolean fromInside) {
        if (fromInside) {
            SMSDetailsView.isFirstLoad = true;
        }

        loadThread(new MessageThread(address, null, false), true);
    }

    public final void updateDetails(String aGroupId, CharSequence aGroupNameSpan, String address, boolean fromInsite, String aGroupMembers) {
        smsDetailsView.updateGroupThread(aGroupId, aGroupNameSpan, address, fromInsite, aGroupMembers);
    }

    public static void clearState() {

    }

    public final void removeFragments() {
        try {
            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                FragmentManager fm = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction tr = fm.beginTransaction();

                if (threadView != null) {
                    tr.remove(threadView);
                }
                if(groupSaveView != null) {
                    tr.remove(groupSaveView);
                }
                if(newGroupView != null) {
                    tr.remove(newGroupView);
                }
                if(recipientSelection != null) {
                    tr.remove(recipientSelection);
                }
                if(smsDetailsView != null) {
                    tr.remove(smsDetailsView);
                }
                tr.commitAllowingStateLoss();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void removeRecipientFragment() {
        try {
            FragmentManager fm = HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();

            if(recipientSelection != null) {
                tr.remove(recipientSelection);
            }
            tr.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The compose button's new conversation: no picker left over and no open conversation kept, so its first message builds its own thread. */
    public final void prepareNewConversation() {
        removeRecipientFragment();
        smsDetailsView.messageThread = null;
    }

    /**
     * Will update the local cache through {@link ph.privivex.nce.messages.MessagesCache } to match entry from people through {@link ph.privivex.nce.sync.contacts.ContactManager }
     */
    public static void cacheContactNames() {
        try {
            StringBuilder displayNamesSB = new StringBuilder();

            SMSDetailsView smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
            String address = smsDetailsView.getCurrentAddress2();

            String aGroupId = smsDetailsView.getCurrentGroupId2();

            int totalCount = smsDetailsView.messageThread != null ? smsDetailsView.messageThread.totalCount : 0;
            MessagesCache.getInstance().contactNames.remove(address);

            if (MessagesCache.getInstance().contactNames == null ||
                    (MessagesCache.getInstance().contactNames != null && MessagesCache.getInstance().contactNames.get(address) == null)) {

                if (!TextUtils.isEmpty(aGroupId)) {
                    String[] addresses = address.split(";");
                    for (String addressTemp : addresses) {
                        ContactModel displayNameOrNumberModel = new ContactModel();
                        addressTemp = PhoneUtils.formatPhoneNumber(addressTemp);
                        if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)) != null) {
                            new StringBuilder().append("getContactDisplayNameOrNumber::").append(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getDisplayName());
                            displayNameOrNumberModel.displayName = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getDisplayName();
                            displayNameOrNumberModel.number = addressTemp;
                            displayNameOrNumberModel.contactId = Long.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getContactId() != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getContactId() : "0");
                            try {
                                displayNameOrNumberModel.numberType = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getNumberType() != null ? Integer.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getNumberType()) : -2;
                            } catch (NumberFormatException e) {
                                displayNameOrNumberModel.numberType = -2;
                            }
                            displayNameOrNumberModel.numberLabel = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(addressTemp)).getNumberLabel();
                        } else {
                            displayNameOrNumberModel.displayName = addressTemp;
                            displayNameOrNumberModel.number = addressTemp;
                            displayNameOrNumberModel.contactId = Long.valueOf(0);
                            displayNameOrNumberModel.numberType = -1;
                            displayNameOrNumberModel.numberLabel = "";
                        }


                        if (addressTemp.length() < 3) {
                            displayNameOrNumberModel.displayName = addressTemp;
                        }

                        displayNamesSB.append(displayNameOrNumberModel.displayName);
                        displayNamesSB.append("\u0000");
                    }
                    MessagesCache.getInstance().contactNames.put(address, SmsMmsUtils.formatContactNames(displayNamesSB.substring(0, displayNamesSB.length() - 1)));


                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /** Unmarks every thread picked in the thread list. */
    public final void clearSelection() {
        ThreadRecyclerAdapter.getSelectedItems().clear();
    }

    /** Clears the conversation view's created-draft flag. */
    public static void resetDraft() {
        SMSDetailsView.hasCreatedDraft = false;
    }

    /** Clears the conversation view's forwarding flag. */
    public final void clearForward() {
        SMSDetailsView.isForwarding = false;
    }
}
