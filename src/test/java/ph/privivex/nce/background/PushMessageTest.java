/*
 * Hands FCM data messages straight to MyFirebaseMessagingService.onMessageReceived and checks the
 * notification posted under one id, reading its tap back from the PendingIntent. The tests that
 * open the app replay what Android does on a tap: they create the SIP service, make its binder the
 * answer to bindService, and then launch the main activity with the tap intent. The "method" entry
 * of the push chooses between call, message and moods. A push whose address is the account's own
 * number must post nothing.
 */
package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.fcm.MyFirebaseMessagingService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;

/**
 * Push: with the SIP service offline, a call push raises the incoming-call notification
 * whose tap opens the app, which wakes the SIP service and shows the call screen (FCM_CALL); a
 * message push raises the one whose tap opens the messages page (FCM_MESSAGE); a Moods push the
 * one that opens the post it tells of. A push about the account's own number is dropped. The push
 * host is not rebuilt: the test hands the service its RemoteMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends SipStandInTestBase {

    /**
     * The one notification id that call, message and moods pushes are all expected under.
     */
    private static final int FCM_NOTIFICATION = 8000;

    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@fcm.googleapis.com");
        // The arguments must come in key/value pairs: an even index is a key and the next one its
        // value; an odd count would index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each push is handled by a newly created service instance.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message.build());
    }

    private static Intent tapOf(Notification notification) {
        Intent tap = BackgroundTestSupport.savedIntent(notification.contentIntent);
        // Every tap must target the main activity, whatever the kind of push.
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    /** The notification is tapped: Android opens the main screen and creates the SIP service it binds. */
    private HalfPriceAndroidClientActivity open(Intent tap) {
        // The service is created and its binder registered before the activity is set up, so a
        // bind made during setup gets that binder.
        serviceController = Robolectric.buildService(HalfPriceService.class).create();
        shadowOf(BackgroundTestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(BackgroundTestSupport.app(), HalfPriceService.class),
                serviceController.get().onBind(new Intent()));
        mainController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, tap).setup();
        screens.add(mainController);
        return mainController.get();
    }

    @Test
    public void aCallPushWakesTheServiceAndShowsTheCallScreen() {
        push("method", "call", "address", OTHER_NUMBER, "callType", "invite");
        Intent tap = tapOf(BackgroundTestSupport.awaitNotification(FCM_NOTIFICATION));
        assertEquals("FCM_CALL", tap.getAction());

        open(tap);

        // Opening the app must have started the SIP service, as a recorded start.
        assertNotNull("service started", BackgroundTestSupport.nextServiceStart(HalfPriceService.class));
        waitForState(SipManagerState.READY);
        assertTrue(server.isRegistered(OWN_NUMBER));
        CallScreenActivity screen = openStartedCallScreen();
        // The call screen must show the incoming state and its controls, with the caller's name
        // taken from the tap's "contact name" extra.
        assertEquals(SipManagerState.INCOMING, screen.getIntent().getSerializableExtra("sip state"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callScreenIncomingControls).getVisibility());
        assertEquals(tap.getCharSequenceExtra("contact name").toString(),
                ((TextView) screen.findViewById(R.id.callScreenName)).getText().toString());
    }

    @Test
    public void aMessagePushOpensTheMessagesPage() {
        push("method", "message", "address", OTHER_NUMBER);
        Intent tap = tapOf(BackgroundTestSupport.awaitNotification(FCM_NOTIFICATION));
        assertEquals("FCM_MESSAGE", tap.getAction());

        final HalfPriceAndroidClientActivity activity = open(tap);

        waitFor("the messages page", new Condition() {
            @Override
            public boolean met() {
                // The bottom bar is checked first because views may still be missing while setup
                // runs; page 3 also needs the thread view to be added.
                return activity.bottomBar != null && activity.currentPage == 3 && activity.messagesManager != null
                        && activity.messagesManager.threadView != null && activity.messagesManager.threadView.isAdded();
            }
        });
    }

    @Test
    public void aMoodsPushOpensThePostItTellsOf() {
        // The moods entries that must come back on the tap: "uniqueId" as the post id, "groupId"
        // and "notifId".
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

        // Idling first runs any posted work, so the absence of a notification is not checked too
        // early.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(BackgroundTestSupport.notificationManager()).getNotification(FCM_NOTIFICATION));
    }
}
