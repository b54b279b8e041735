/*
 * Observes a content source for thread-list changes and schedules a refresh on the handler's
 * thread. Each change sets MessagesThreadView.shouldQueryThreadList and, when the activity flag is
 * on, replaces any pending refresh with one 100 ms later. The refresh runs only on page 3: in
 * state 1 it reloads the thread list, and in state 8 with selection mode 2 it reloads the
 * recipient-selection threads. obtainInstance creates the single shared instance; getInstance
 * returns null before that.
 */
package ph.privivex.nce.messages;

import android.database.ContentObserver;
import android.os.Handler;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;

public class ThreadsObserver extends ContentObserver {
    private static final String TAG = ThreadsObserver.class.getSimpleName();
    private static ThreadsObserver instance;
    private Handler handler;

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
            // Conditions are checked again when the task runs, since page and state may have
            // changed during the delay.
            if (HalfPriceAndroidClientActivity.flagG) {
                if (activity != null && activity.currentPage == 3
                        && activity.messagesManager != null) {
                    if (activity.messagesManager.threadView != null
                            && activity.messagesManager.state == 1) {
                        activity.messagesManager.threadView.reloadThreadList();
                    } else if (activity.messagesManager.state == 8
                            && MessageRecipientSelectionActivity.getSelectionMode() == 2) {
                        activity.messagesManager.recipientSelection.loadThreads(true);
                    }
                }
            }
        }
    };
    private ThreadsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    public static ThreadsObserver getInstance() {
        return instance;
    }

    public static ThreadsObserver obtainInstance() {
        if (instance == null) {
            // new Handler() binds to the calling thread's looper, which then runs onChange and the
            // refresh.
            instance = new ThreadsObserver(new Handler());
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
        // Set before the flag check, so the change is recorded even when no refresh is scheduled.
        MessagesThreadView.shouldQueryThreadList = true;
        if (HalfPriceAndroidClientActivity.flagG) {
                // Removing before posting means several changes within 100 ms produce a single
                // refresh.
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask,100);
            }
        }
    }
