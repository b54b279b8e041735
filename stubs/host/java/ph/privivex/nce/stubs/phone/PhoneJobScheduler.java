/*
 * Stand-in for the phone's job scheduler, as a Robolectric shadow of android.app.JobSchedulerImpl
 * (a test switches it on with @Config(shadows = PhoneJobScheduler.class)). Robolectric's own
 * scheduler keeps the jobs but drops the work enqueued for them; this one also runs the work, as
 * the phone does for a JobIntentService: the job's service is created, each work item goes to its
 * onHandleWork on a background thread, one after the other, and the service is destroyed once
 * its work is done. stop() waits for the work in hand and ends the thread.
 */
package ph.privivex.nce.stubs.phone;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class PhoneJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static ExecutorService worker;

    private static synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        return worker;
    }

    /** Waits for the work in hand (a few seconds at most) and ends the work thread. */
    public static void stop() {
        ExecutorService running;
        synchronized (PhoneJobScheduler.class) {
            running = worker;
            worker = null;
        }
        if (running != null) {
            running.shutdown();
            try {
                running.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running.shutdownNow();
        }
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        final String serviceName = job.getService().getClassName();
        final Intent intent = work.getIntent();
        final ExecutorService thread = worker();
        // services are created on the main thread, as the phone does
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final ServiceController<? extends Service> controller;
                try {
                    controller = Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                try {
                    thread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Method onHandleWork = findOnHandleWork(controller.get().getClass());
                                onHandleWork.setAccessible(true);
                                onHandleWork.invoke(controller.get(), intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        controller.destroy();
                                    }
                                });
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // stopped: the work is dropped, as when the phone shuts down
                    controller.destroy();
                }
            }
        });
        return result;
    }

    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + ".onHandleWork");
    }
}
