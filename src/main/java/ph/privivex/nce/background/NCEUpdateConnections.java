package ph.privivex.nce.background;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.roughike.bottombar.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.messages.FullScreenViewActivity;
import ph.privivex.nce.messages.NCEImageSearchView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;
import ph.privivex.nce.moods.view.activity.MoodsMediaChooserActivity;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.myconnections.adapters.MyConnectionsAdapter;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;

public class NCEUpdateConnections extends AsyncTask<Object, Object, Object> {

    private static final String TAG = NCEUpdateConnections.class.getSimpleName();
    private NotificationManager notificationManager;
    private Context context;
    private ThreadControl threadControl;
    private ConcurrentHashMap<String, Object> resultMap;
    private HalfPriceService service;
    private HalfPriceAndroidClientActivity activity;
    private CallScreenActivity callScreen;
    public static int connectionState = 0;

    public interface Connectivity {
        String appName = VoopeeApplication.getAppContext().getString(R.string.app_name);
    }

    /* background task to check the network connection status */
    @Override
    protected Object doInBackground(Object... arg0) {
        Thread.currentThread().setName("NCEUpdateConnections");
        resultMap = new ConcurrentHashMap<>(8, 0.9f, 1);
        String isConnectionAlive = isNetworkConnected();
        resultMap.put("connectionAlive",
                isConnectionAlive);

        return resultMap;
    }

    @Override
    protected void onPostExecute(Object result) {
        final ConcurrentHashMap<String, Object> innerResult =
                (ConcurrentHashMap<String, Object>) result;
        SipManagerState mState;
        super.onPostExecute(innerResult);

        if (service == null) {
            service = SipManager.getInstance().getHalfPriceService();
        }

        context = VoopeeApplication.getAppContext();
        activity = HalfPriceAndroidClientActivity.getInstance();
        this.callScreen = CallScreenActivity.getInstance();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (threadControl == null) {
            threadControl = new ThreadControl();
        }

        if (Common.getInstance().getCallState() != 4
                && !(Common.getInstance().getCallState() == 3 && Common.getInstance().getCallSubState()
                != 1)) {

            mState = HalfPriceService.getSipState();
            if (HalfPriceAndroidClientActivity.getInstance() != null
                    && HalfPriceAndroidClientActivity.getInstance().currentPage
                    == 4) {
                if (HalfPriceAndroidClientActivity.getInstance().moodsManager != null) {
                    HalfPriceAndroidClientActivity.getInstance().moodsManager.refresh();
                }
            }

            if (mState == SipManagerState.ERROR) { // SIP manager in error state

                NCEMessageServiceImpl.getInstance();
                NCEMessageServiceImpl.reset();
                NCEMessageServiceImpl.getInstance().stop();

                MoodsDatabaseVariable.clear();

                if (!HalfPriceAndroidClientActivity.keepContactsChanged) {
                    HalfPriceService.contactsChanged = false;
                }

                HalfPriceAndroidClientActivity.keepContactsChanged = false;
                connectionState = 6;

                showNotification(6);
                setActivityState(6);
                refreshConnections(6);
                setMessagesState(6);
                stopMessagesManager();
                setConnectButtonEnabled(false);
                updateMessagePreviews(6);

                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {
                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                }

            } else {

                boolean isRegistered = Utils.isRegistered(mState);
                new StringBuilder("mState:: ").append(mState);

                try {

                    new StringBuilder("onPostExecute:: connection:: ").append(
                            Boolean.valueOf((String) innerResult.get("connectionAlive")));

                    // nothing to update until a phone number is set
                    if (!"".equals(Common.getInstance().getPhoneNumber())) {
                        boolean connection = Boolean.valueOf((String) innerResult.get("connectionAlive"));

                        if (!connection) { // no network connection

                            NCEMessageServiceImpl.getInstance();
                            NCEMessageServiceImpl.reset();
                            NCEMessageServiceImpl.getInstance().stop();

                            MoodsDatabaseVariable.clear();

                            if (!HalfPriceAndroidClientActivity.keepContactsChanged) {
                                HalfPriceService.contactsChanged = false;
                            }

                            HalfPriceAndroidClientActivity.keepContactsChanged = false;
                            connectionState = 0;
                            showNotification(0);

                            setActivityState(0);
                            refreshConnections(0);
                            setMessagesState(0);
                            stopMessagesManager();
                            updateMessagePreviews(0);

                            setConnectButtonEnabled(false);

                            if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                    HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                                HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                            }
                            // network available
                        } else if (connection) {
                            // SIP not registered
                            if (!isRegistered) {
                                NCEMessageServiceImpl.getInstance();
                                NCEMessageServiceImpl.reset();
                                NCEMessageServiceImpl.getInstance().stop();

                                MoodsDatabaseVariable.clear();

                                connectionState = 4;

                                showNotification(4);

                                setActivityState(4);
                                refreshConnections(4);
                                setMessagesState(4);
                                stopMessagesManager();
                                updateMessagePreviews(4);
                                setConnectButtonEnabled(false);

                                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                                }

                                // network available and SIP registered
                            } else {

                                connectionState = 1;
                                showNotification(1);

                                setActivityState(1);
                                refreshConnections(1);
                                setMessagesState(1);
                                stopMessagesManager();
                                updateMessagePreviews(1);

                                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(false);
                                }

                                setConnectButtonEnabled(true);

                                NCEMessageServiceImpl.getInstance().start();

                            }
                        }
                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    service.stopForeground(true);
                    return;
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate((String[]) values);
    }

    public NCEUpdateConnections(HalfPriceService service) {
        this.service = service;
        context = service.getApplicationContext();
        activity = HalfPriceAndroidClientActivity.getInstance();
        callScreen = CallScreenActivity.getInstance();
        notificationManager = (NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE);
        threadControl = new ThreadControl();
    }

    /**
     * Show a notification in the notification bar
     */
    @SuppressWarnings("deprecation")
    private void showNotification(int state) {

        NotificationCompat.Builder builder = null;
        new StringBuilder("Common.getInstance().getVoopeeScreen():: ").append(Common.getInstance().getVoopeeScreen());
        new StringBuilder("mActivity:: ").append(activity);
        new StringBuilder("mNotificationManager:: ").append(notificationManager);

        if (!NceAppSettings.Core.isNotificationEnabled() || Common.getInstance().getVoopeeScreen() != 9) {
            service.stopForeground(true);
            service.cancelVoopeeNotification();
        } else {

            Class<?> actClass;

            if (!FullScreenViewActivity.active) {

                if (MoodsImageViewerActivity.alive) {
                    actClass = MoodsImageViewerActivity.class;
                } else if (MoodsMediaChooserActivity.isAlive) {
                    actClass = MoodsMediaChooserActivity.class;
                } else if (MoodsPostActivity.isCreated) {
                    actClass = MoodsPostActivity.class;
                } else if (DebugInfoActivity.isCreated) {
                    actClass = DebugInfoActivity.class;
                } else if (NCEImageSearchView.isAlive) {
                    actClass = NCEImageSearchView.class;
                } else if (HomeScreenMediaChooser.isAlive) {
                    actClass = HomeScreenMediaChooser.class;
                } else {
                    actClass = HalfPriceAndroidClientActivity.class;
                }
            } else {
                actClass = FullScreenViewActivity.class;
            }

            Intent intent = new Intent(context, actClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            switch (state) {
                case 1:
                case 2:

                    if (Common.getInstance().isInvisible()) {
                        builder = new NotificationCompat.Builder(context, "1000")
                                .setContentTitle(Connectivity.appName)
                                .setContentText("Invisible")
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(2131232570)
                                .setWhen(System.currentTimeMillis())
                                .setOngoing(true)
                                .setAutoCancel(false);
                    } else {
                        builder = new NotificationCompat.Builder(context, "1000")
                                .setContentTitle(Connectivity.appName)
                                .setContentText("Connected")
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(2131232571)
                                .setWhen(System.currentTimeMillis())
                                .setOngoing(true)
                                .setAutoCancel(false);
                    }

                    break;

                case 4:

                    builder = new NotificationCompat.Builder(context, "1000")
                            .setContentTitle(Connectivity.appName)
                            .setContentText("Connecting")
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(2131232569)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true)
                            .setAutoCancel(false);
                    break;

                case 6:

                    builder = new NotificationCompat.Builder(context, "1000")
                            .setContentTitle(Connectivity.appName)
                            .setContentText("Failed to connect")
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(2131232569)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true)
                            .setAutoCancel(false);
                    break;

                case 0:

                    builder = new NotificationCompat.Builder(context, "1000")
                            .setContentTitle(Connectivity.appName)
                            .setContentText("No internet connection")
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(2131232569)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true)
                            .setAutoCancel(false);
                    break;

                default:
                    builder = null;
            }

            if (builder != null && notificationManager != null) {
                builder.setColor(Common.getInstance().getThemeColor());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel channel;
                    channel = new NotificationChannel("1000",
                            "Voopee Connection Notification", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(null, null);

                    notificationManager.createNotificationChannel(channel);
                    builder.setOnlyAlertOnce(true);
                }

                notificationManager.notify(1000, builder.build());
                service.startForeground(1000, builder.build());
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public final void checkConnection() {
        SipManagerState mState;

        if (service == null) {
            service = SipManager.getInstance().getHalfPriceService();
        }

        context = VoopeeApplication.getAppContext();
        activity = HalfPriceAndroidClientActivity.getInstance();
        this.callScreen = CallScreenActivity.getInstance();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (threadControl == null) {
            threadControl = new ThreadControl();
        }

        if (Common.getInstance().getCallState() != 4
                && !(Common.getInstance().getCallState() == 3 && Common.getInstance().getCallSubState()
                != 1)) {

            mState = HalfPriceService.getSipState();
            if (HalfPriceAndroidClientActivity.getInstance() != null
                    && HalfPriceAndroidClientActivity.getInstance().currentPage
                    == 4) {
                if (HalfPriceAndroidClientActivity.getInstance().moodsManager != null) {
                    HalfPriceAndroidClientActivity.getInstance().moodsManager.refresh();
                }
            }

            if (mState == SipManagerState.ERROR) { // SIP manager in error state

                NCEMessageServiceImpl.getInstance();
                NCEMessageServiceImpl.reset();
                NCEMessageServiceImpl.getInstance().stop();

                MoodsDatabaseVariable.clear();

                if (!HalfPriceAndroidClientActivity.keepContactsChanged) {
                    HalfPriceService.contactsChanged = false;
                }

                HalfPriceAndroidClientActivity.keepContactsChanged = false;
                connectionState = 6;

                showNotification(6);

                setActivityState(6);
                refreshConnections(6);
                setMessagesState(6);
                stopMessagesManager();

                setConnectButtonEnabled(false);

                updateMessagePreviews(6);

                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                }

            } else {

                boolean isRegistered = Utils.isRegistered(mState);
                new StringBuilder("mState:: ").append(mState);

                try {

                    boolean connection = Boolean.valueOf(isNetworkConnected());

                    // nothing to update until a phone number is set
                    if (!"".equals(Common.getInstance().getPhoneNumber())) {

                        if (!connection) { // no network connection

                            NCEMessageServiceImpl.getInstance();
                            NCEMessageServiceImpl.reset();
                            NCEMessageServiceImpl.getInstance().stop();

                            MoodsDatabaseVariable.clear();

                            if (!HalfPriceAndroidClientActivity.keepContactsChanged) {
                                HalfPriceService.contactsChanged = false;
                            }

                            HalfPriceAndroidClientActivity.keepContactsChanged = false;
                            connectionState = 0;
                            showNotification(0);

                            setActivityState(0);
                            refreshConnections(0);
                            setMessagesState(0);
                            stopMessagesManager();
                            updateMessagePreviews(0);

                            setConnectButtonEnabled(false);

                            if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                    HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null){

                                HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                            }
                            // network available
                        } else if (connection) {
                            // SIP not registered
                            if (!isRegistered) {
                                NCEMessageServiceImpl.getInstance();
                                NCEMessageServiceImpl.reset();
                                NCEMessageServiceImpl.getInstance().stop();

                                MoodsDatabaseVariable.clear();

                                connectionState = 4;
                                showNotification(4);
                                setActivityState(4);
                                refreshConnections(4);
                                setMessagesState(4);
                                stopMessagesManager();
                                updateMessagePreviews(4);
                                setConnectButtonEnabled(false);
                                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(true);
                                }

                                // network available and SIP registered
                            } else {

                                connectionState = 1;
                                showNotification(1);
                                setActivityState(1);
                                refreshConnections(1);
                                setMessagesState(1);
                                stopMessagesManager();
                                updateMessagePreviews(1);

                                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel != null &&
                                        HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator != null) {

                                    HalfPriceAndroidClientActivity.getInstance().statusPanel.connectionIndicator.setDisconnected(false);
                                }

                                setConnectButtonEnabled(true);

                                NCEMessageServiceImpl.getInstance().start();

                            }
                        }
                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    service.stopForeground(true);
                }
            }
        }
    }

    private void refreshConnections(int state) {
        BitmapUtils.setStatusIcon(state);
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().updateNavHeader();
        }

        if (activity != null && activity.myConnectionsDialog != null) {

            if (Utils.shouldClearConnections()) {
                if (activity.myConnectionsDialog.listView != null) {
                    activity.myConnectionsDialog.adapter = new MyConnectionsAdapter(context, new ArrayList<>(),
                            new ArrayList<>(), new ArrayList<>(), null);
                    activity.myConnectionsDialog.listView.setAdapter(activity.myConnectionsDialog.adapter);
                }
            }

            if (activity.myConnectionsDialog.adapter != null) {
                activity.myConnectionsDialog.adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateMessagePreviews(int state) {
        if (!MessageAlertDialog.isShowing && activity != null && activity.messagesManager != null) {

            SMSDetailsView smsDetailsView = activity.messagesManager.smsDetailsView;
            MessageRecipientSelectionActivity messageRecipientSelection = activity.messagesManager.recipientSelection;

            switch (state) {
                case 1:
                case 2:

                    String address;
                    String groupId;
                    if (activity.currentPage == 3) {

                        new StringBuilder("mActivity.getMessagesManager().getState()::")
                                .append(activity.messagesManager.state);

                        if (smsDetailsView != null && SmsMmsUtils.isCurrentConversation()) {
                            address = smsDetailsView.getCurrentAddress2();
                            groupId = smsDetailsView.getCurrentGroupId2();
                            int mode = smsDetailsView.getMessageSendMode();

                            if (smsDetailsView.mmsPreviewFragment != null) {
                                SmsMmsUtils.updateSendButtonState(address, groupId, mode, null, smsDetailsView.mmsPreviewFragment.confirmButton, null);
                            }

                            SmsMmsUtils.updateSendButtonState(address, groupId, mode,
                                    (ImageButton) smsDetailsView.sendButton, null, null);

                        } else if (messageRecipientSelection != null &&
                                activity.messagesManager.state == 8) {

                            address = MessageRecipientSelectionActivity.getCurrentAddress();

                            if (messageRecipientSelection.mmsPreviewFragment != null) {
                                SmsMmsUtils.updateSendButtonState(address, null, 0, null,
                                        messageRecipientSelection.mmsPreviewFragment.confirmButton, null);
                            }

                        } else if (activity.messagesManager.state == 11) {

                            if (smsDetailsView != null && smsDetailsView.mmsPreviewFragment != null) {
                                SmsMmsUtils.updateSendButtonState(smsDetailsView.getCurrentAddress2(),
                                        smsDetailsView.getCurrentGroupId2(),
                                        smsDetailsView.getMessageSendMode(),
                                        null,
                                        smsDetailsView.mmsPreviewFragment.confirmButton, null);

                            } else if (messageRecipientSelection != null &&
                                    messageRecipientSelection.mmsPreviewFragment != null) {

                                SmsMmsUtils.updateSendButtonState(MessageRecipientSelectionActivity.getCurrentAddress(),
                                        null, 0, null,
                                        messageRecipientSelection.mmsPreviewFragment.confirmButton, null);
                            }
                        }

                    } else if (activity.currentPage == 4) {

                    }

                    break;

                case 0:
                case 4:
                case 6:

                    if (activity.currentPage == 3) {

                        new StringBuilder("mActivity.getMessagesManager().getState()::")
                                .append(activity.messagesManager.state);

                        if (smsDetailsView != null && SmsMmsUtils.isCurrentConversation()) {

                            new StringBuilder("smsDetailsView.getMMSPreviewFragment() != null::")
                                    .append(String.valueOf(smsDetailsView.mmsPreviewFragment != null));

                            if (smsDetailsView.mmsPreviewFragment != null) {
                                SmsMmsUtils.setDisabledButtonStyle(null, smsDetailsView.mmsPreviewFragment.confirmButton);
                            }

                            SmsMmsUtils.setDisabledButtonStyle(smsDetailsView.sendButton, null);

                        } else if (messageRecipientSelection != null &&
                                activity.messagesManager.state == 8) {

                            if (messageRecipientSelection.mmsPreviewFragment != null) {
                                SmsMmsUtils.setDisabledButtonStyle(null, messageRecipientSelection.mmsPreviewFragment.confirmButton);
                            }

                        } else if (activity.messagesManager.state == 11) {

                            new StringBuilder("messageRecipientSelection != null::")
                                    .append(String.valueOf(messageRecipientSelection != null && messageRecipientSelection.mmsPreviewFragment != null));

                            new StringBuilder("smsDetailsView != null::")
                                    .append(String.valueOf(smsDetailsView != null &&
                                            smsDetailsView.mmsPreviewFragment != null));

                            if (messageRecipientSelection != null && messageRecipientSelection.mmsPreviewFragment != null) {
                                SmsMmsUtils.setDisabledButtonStyle(null, messageRecipientSelection.mmsPreviewFragment.confirmButton);

                            } else if (smsDetailsView != null && smsDetailsView.mmsPreviewFragment != null) {
                                SmsMmsUtils.setDisabledButtonStyle(null, smsDetailsView.mmsPreviewFragment.confirmButton);
                            }
                        }

                    } else if (activity.currentPage == 4) {

                    }
                    break;
            }
        }
    }

    private void setConnectButtonEnabled(final boolean enabled) {
        if (activity != null && activity.myConnectionsDialog != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Button acbtn = MyConnectionsDialog.getActionButton();

                    if (acbtn != null) {

                        if (enabled) {

                            acbtn.setVisibility(View.VISIBLE);
                            acbtn.setEnabled(true);
                            acbtn.setTextColor(Color.BLACK);
                            if (Common.getInstance().isInvisible()) {
                                acbtn.setText(2131625131);
                            } else {
                                acbtn.setText(2131624478);
                            }

                        } else {

                            acbtn.setEnabled(false);
                            acbtn.setTextColor(Color.GRAY);
                        }
                    }
                }
            });
        }
    }

    private void stopMessagesManager() {
        if (activity != null && activity.dialPadView != null
                && activity.currentPage == 2) {
            activity.dialPadView.updateCallButton();
        }
    }

    private void setMessagesState(int state) {
        if (activity != null && activity.dialPadView != null
                && activity.currentPage == 2) {
            activity.dialPadView.setBackgroundForState(state);
        }
    }

    private static void setActivityState(int state) {
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().showConnectionStatus(state);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private static String isNetworkConnected() {
        NetworkInfo ni = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());
        if (ni != null && ni.isConnectedOrConnecting()) {
            return String.valueOf(ni.isConnected());
        } else {
            return "false";
        }
    }
}
