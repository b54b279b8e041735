package ph.privivex.nce.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests of the system's broadcasts and the push messages share: a Common that reads this
 * test's settings, the services and activities the app started, and its posted notifications,
 * some of which are built off the main thread and posted on it.
 */
final class BackgroundTestSupport {

    static final long TIMEOUT = 8000;

    private BackgroundTestSupport() {
    }

    interface Condition {
        boolean met();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next start of the given service the app asked for, or null; earlier starts of others are skipped. */
    static Intent nextServiceStart(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next start of the given activity the app asked for, or null; earlier starts of others are skipped. */
    static Intent nextActivityStart(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until the notification with this id is posted, and returns it. */
    static Notification awaitNotification(final int id) {
        await("notification " + id, new Condition() {
            @Override
            public boolean met() {
                return shadowOf(notificationManager()).getNotification(id) != null;
            }
        });
        return shadowOf(notificationManager()).getNotification(id);
    }

    /** The intent a notification's PendingIntent hands over when it is tapped. */
    static Intent savedIntent(android.app.PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }
}
