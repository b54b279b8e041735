/*
 * Posts or cancels the notification for unread received messages, always under
 * R.id.pd_notification_id. The constructor does all the work. It reads the unread incoming rows
 * from the sms table and cancels the notification when there are none. Otherwise it builds an open
 * intent and a quick-reply intent, both aimed at NotificationReceiver, and posts the notification.
 * getReplyText later reads the typed text back from the reply broadcast, using the same
 * KEY_TEXT_REPLY.
 */
package ph.privivex.nce.messages.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import ph.privivex.nce.R;
import ph.privivex.nce.background.NotificationReceiver;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * The notification of unread received messages: the newest message's sender and text, the number
 * of unread messages, a tap that opens the conversation and a quick reply. Posting it again
 * replaces it; it is cancelled when no message is unread.
 */
public class SMSNotification {

    private static final String TAG = SMSNotification.class.getSimpleName();

    /**
     * Used both to build the RemoteInput and in getReplyText, so changing it in one place alone
     * loses the reply text.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    static final String CHANNEL_ID = "2000";

    public SMSNotification(Context context, boolean markWithWaitingMessage) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String address = null;
        String groupId = null;
        String body = null;
        int count = 0;
        // Rows come newest first, with _id breaking ties on equal dates, so the first row is the
        // latest unread message while getCount counts all of them.
        Cursor cursor = NCEDatabase.getDatabase().rawQuery(
                "SELECT address, group_id, body FROM sms WHERE type = 1 AND read = 0 ORDER BY date DESC, _id DESC", null);
        try {
            count = cursor.getCount();
            if (cursor.moveToFirst()) {
                address = cursor.getString(0);
                groupId = cursor.getString(1);
                body = cursor.getString(2);
            }
        } finally {
            cursor.close();
        }
        if (count == 0) {
            manager.cancel(R.id.pd_notification_id);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel, and creating a channel whose id already
            // exists keeps the user's settings for it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.menu_messages), NotificationManager.IMPORTANCE_HIGH));
        }
        // A group thread is addressed as the prefix plus its group id, and a one-to-one thread by
        // the sender's address; the title still shows the sender.
        String target = TextUtils.isEmpty(groupId) ? address : "VOOPEEGROUP:" + groupId;
        // A body that starts with "{" is a JSON payload and is shown by its caption.
        String text = body != null && body.startsWith("{") ? SmsMmsUtils.getJsonCaption(body) : body;

        Intent open = new Intent(context, NotificationReceiver.class).setAction("ph.privivex.nce.sms_notification")
                .putExtra("address", target).putExtra("sip state", SipManagerState.SMS_MESSAGE_RECEIVED);
        // FLAG_UPDATE_CURRENT makes each repost replace the extras of the pending intent already
        // held.
        PendingIntent openIntent = PendingIntent.getBroadcast(context, R.id.pd_notification_id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // For a group, the sender's address travels as the group address; for a one-to-one thread
        // it is null.
        Intent reply = new Intent(context, NotificationReceiver.class).setAction("ph.privivex.nce.reply_action")
                .putExtra("address", target).putExtra("group address", TextUtils.isEmpty(groupId) ? null : address)
                .putExtra("notifID", R.id.pd_notification_id);
        // Mutable so the system can add the typed reply to the intent. The request code differs
        // from the open intent's.
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, R.id.pd_notification_id + 1, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_text,
                context.getString(R.string.menu_messages), replyIntent).addRemoteInput(remoteInput).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_text)
                .setContentTitle(SmsMmsUtils.getDisplayNameOrNumber(address))
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(openIntent)
                .addAction(replyAction);
        // When the notification is still showing, a repost only updates its content and does not
        // alert again.
        if (markWithWaitingMessage) {
            builder.setOnlyAlertOnce(true);
        }
        manager.notify(R.id.pd_notification_id, builder.build());
    }

    /** The text typed in the notification's quick reply, or null. */
    public static CharSequence getReplyText(Intent intent) {
        // Results are null when the intent carries no remote input.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        return results != null ? results.getCharSequence(KEY_TEXT_REPLY) : null;
    }
}
