package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.fcm.MyFirebaseMessagingService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.sip.SipManagerState;

/**
 * Job 31, push: with the SIP service offline, a call push raises the incoming-call notification
 * that opens the call screen through the main activity (FCM_CALL), a message push the one that
 * opens the messages page (FCM_MESSAGE), a Moods push the one that opens the post it tells of. A
 * push about the account's own number is dropped. The push host is not rebuilt: the test hands the
 * service its RemoteMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private static final String OWN_NUMBER = "639170000001";
    private static final String OTHER_NUMBER = "639170000002";
    private static final int FCM_NOTIFICATION = 8000;

    @Before
    public void setUp() throws Exception {
        BackgroundTestSupport.dropCommon();
        PreferenceManager.getDefaultSharedPreferences(BackgroundTestSupport.app()).edit()
                .putString("msisdn", OWN_NUMBER)
                .putInt("voopee_screen", 9)
                .commit();
        HalfPriceService.sipState = SipManagerState.IDLE;
        CallScreenActivity.isActive = false;
    }

    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message.build());
    }

    private static Intent tapOf(Notification notification) {
        Intent tap = BackgroundTestSupport.savedIntent(notification.contentIntent);
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    @Test
    public void aCallPushRaisesTheIncomingCallNotification() {
        push("method", "call", "address", OTHER_NUMBER, "callType", "invite");

        Intent tap = tapOf(BackgroundTestSupport.awaitNotification(FCM_NOTIFICATION));
        assertEquals("FCM_CALL", tap.getAction());
        assertNotNull(tap.getCharSequenceExtra("contact name"));
    }

    @Test
    public void aMessagePushRaisesTheNotificationThatOpensTheMessages() {
        push("method", "message", "address", OTHER_NUMBER);

        Intent tap = tapOf(BackgroundTestSupport.awaitNotification(FCM_NOTIFICATION));
        assertEquals("FCM_MESSAGE", tap.getAction());
    }

    @Test
    public void aMoodsPushOpensThePostItTellsOf() {
        push("method", "moods", "address", OTHER_NUMBER, "eventType", "comment", "groupName", "Hikers",
                "groupId", "g1", "uniqueId", "p42", "notifId", "n7", "readNotif", "0");

        Intent tap = tapOf(BackgroundTestSupport.awaitNotification(FCM_NOTIFICATION));
        assertEquals(SipManagerState.MOOD_UPDATE_RECEIVED, tap.getSerializableExtra("sip state"));
        assertEquals("p42", tap.getStringExtra(MoodsNotificationEvent.KEY_POST_ID));
        assertEquals("g1", tap.getStringExtra(MoodsNotificationEvent.KEY_GROUP_ID));
        assertEquals("n7", tap.getStringExtra(MoodsNotificationEvent.KEY_NOTIF_ID));
    }

    @Test
    public void aPushAboutTheOwnNumberIsDropped() {
        push("method", "call", "address", OWN_NUMBER, "callType", "invite");

        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(BackgroundTestSupport.notificationManager()).getNotification(FCM_NOTIFICATION));
    }
}
