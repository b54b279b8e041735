package ph.privivex.nce.customviews;

import android.support.v4.app.Fragment;

/**
 * A fragment that lets go of its views' drawables when its view is destroyed.
 */
public class OptimizedFragment extends Fragment {

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            OptimizedDialog.unbindDrawables(getView());
        }
        super.onDestroyView();
    }

    /** Whether the fragment is resumed, that is, on the screen in front of the user. */
    public boolean isInForeground() {
        return isResumed();
    }
}
