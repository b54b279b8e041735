package ph.privivex.nce.customviews;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Repeats an action while a view is held down: once at the press, again after an initial delay,
 * then at a fixed interval until the finger is lifted.
 */
public class RepeatListener implements View.OnTouchListener {

	/** The steps of a held press: before it, each repetition, after it. */
	public interface DelegateInterface {
		void setup(CountDownTimer timer);

		void before(View v);

		void before(float value);

		void each();

		void after(View v);

		void after(float value);
	}

	private static final long INITIAL_DELAY = 400L;
	private static final long INTERVAL = 100L;

	private final DelegateInterface delegate;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private View downView;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (downView != null) {
				delegate.each();
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public RepeatListener(DelegateInterface delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downView = view;
				delegate.before(view);
				delegate.before(event.getX());
				delegate.each();
				handler.removeCallbacks(repeater);
				handler.postDelayed(repeater, INITIAL_DELAY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(repeater);
				if (downView != null) {
					delegate.after(view);
					delegate.after(event.getX());
				}
				downView = null;
				return true;
			default:
				return false;
		}
	}
}
