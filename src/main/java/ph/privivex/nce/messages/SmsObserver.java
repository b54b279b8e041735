/*
 * Watches a content source and, when it changes, schedules a reload of the open SMS conversation
 * on the handler's thread. onChange checks the activity flag, needsReload, that the current page
 * is 3 and that the conversation is current. It then replaces any pending reload with one 100 ms
 * later, so a burst of changes collapses into a single reload. The reload task checks its
 * conditions again and either loads more messages on a new thread while a load-more is running, or
 * reloads the messages directly. obtainInstance creates the single shared instance; getInstance
 * returns null before that.
 */
package ph.privivex.nce.messages;

import android.database.ContentObserver;
import android.os.Handler;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.utils.SmsMmsUtils;

public class SmsObserver extends ContentObserver {
    private static final String TAG = SmsObserver.class.getSimpleName();
    private static SmsObserver instance;
    private Handler handler;
    /**
     * Shared flags read by both onChange and the reload task; receivedSms alone lets the task
     * reload, but onChange only schedules the task when needsReload is true.
     */
    public static boolean needsReload = false, receivedSms = false;
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
            String stringBuilder = "needsReload::" + needsReload + " " +
                    "receivedSms::" + receivedSms;
            if (activity != null && activity.messagesManager != null
                    && SmsMmsUtils.isCurrentConversation() && (needsReload || receivedSms)) {
                // While a load-more is in progress, loadMoreMessages runs on a new thread;
                // otherwise loadMessages runs on the handler's thread.
                if (SMSDetailsView.isLoadingMore) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            activity.messagesManager.smsDetailsView.loadMoreMessages();
                        }
                    }).start();
                } else
                    activity.messagesManager.smsDetailsView.loadMessages();
            }
        }
    };

    private SmsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    public static SmsObserver getInstance() {
        return instance;
    }

    public static SmsObserver obtainInstance() {
        if (instance == null) {
            // new Handler() binds to the calling thread's looper, so the first call must come from
            // a thread with a looper; that thread then runs onChange and the reload task.
            instance = new SmsObserver(new Handler());
        }
        return instance;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true lets changes made by this app itself reach onChange as well.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        String stringBuilder = "needsReload:: " + needsReload;
        final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        if (HalfPriceAndroidClientActivity.flagG) {
            if (needsReload) {
                if (activity != null && activity.currentPage == 3
                        && activity.messagesManager != null) {
                    if (SmsMmsUtils.isCurrentConversation()) {
                        // Removing before posting keeps at most one reload pending; each change
                        // within 100 ms pushes the reload back.
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 100);
                    }
                }
            }
        }
    }
}
