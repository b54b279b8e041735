package ph.privivex.nce.customviews;

import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment that lets go of its views' drawables when its view is destroyed.
 */
public class OptimizedDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            OptimizedDialog.unbindDrawables(getView());
        }
        super.onDestroyView();
    }
}
