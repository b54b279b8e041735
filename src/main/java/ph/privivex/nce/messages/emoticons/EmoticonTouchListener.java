/*
 * Touch listener for the emoticon area, built for either a conversation view or the recipient
 * selection screen. Each constructor loads the slide-in and slide-out animations from that
 * screen's context and starts with active set to true, which EmojiBarIcon checks before acting on
 * a click. onTouch records where a press starts and returns false, so the view's own touch and
 * click handling still runs.
 */
package ph.privivex.nce.messages.emoticons;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ph.privivex.nce.R;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.messages.SMSDetailsView;

public class EmoticonTouchListener implements View.OnTouchListener {

	private final Handler handler = new Handler();
	/**
	 * Y of the last ACTION_DOWN, compared with the Y at ACTION_UP.
	 */
	private float downY = 0;
	private final Runnable resetTouchRunnable = new Runnable() {
		@Override
		public void run() {
			if (active) {
				active = false;
			}
		}
	};

	private SMSDetailsView detailsView;
	private MessageRecipientSelectionActivity recipientActivity;
	private final Animation showAnimation;
	private final Animation hideAnimation;

	/**
	 * Starts true in both constructors; resetTouchRunnable sets it to false.
	 */
	public boolean active;

	public EmoticonTouchListener(final SMSDetailsView detailsView) {
		this.detailsView = detailsView;
		this.showAnimation = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.slide_in_bottom);
		this.hideAnimation = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.slide_out_bottom);
		this.active = true;
	}

	public EmoticonTouchListener(final MessageRecipientSelectionActivity recipientActivity) {
		this.recipientActivity = recipientActivity;
		this.showAnimation = AnimationUtils.loadAnimation(recipientActivity.getActivity(), R.anim.slide_in_bottom);
		this.hideAnimation = AnimationUtils.loadAnimation(recipientActivity.getActivity(), R.anim.slide_out_bottom);
		this.active = true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		// 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP; other actions are ignored.
		case 0:
			this.downY = event.getY();
			break;
		case 1:
			// An upward move counts when it is more than 5 pixels: down at y 100 and up at 90
			// gives 10, which is over 5.
			if (!(this.downY - event.getY() > 5.0f)) {
				event.getY();
			}
			break;
		default:
			break;
		}
		return false;
	}
}
