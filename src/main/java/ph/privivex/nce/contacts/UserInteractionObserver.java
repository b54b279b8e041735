package ph.privivex.nce.contacts;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the user's touches on the contacts list without taking them: the touch goes on to the
 * list.
 */
public class UserInteractionObserver implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
