package ph.privivex.nce.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once no notify() has arrived for a short quiet period; each
 * notify() (another key typed) starts the period again.
 */
public class ReadyTimer extends Thread {

	private static final long QUIET_PERIOD = 300L;

	private final Runnable task;

	public ReadyTimer(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		synchronized (this) {
			while (true) {
				long start = System.currentTimeMillis();
				try {
					wait(QUIET_PERIOD);
				} catch (InterruptedException e) {
					return;
				}
				if (System.currentTimeMillis() - start >= QUIET_PERIOD) {
					break;
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(task);
	}
}
