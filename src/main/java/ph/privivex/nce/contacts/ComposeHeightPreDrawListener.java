package ph.privivex.nce.contacts;

import android.view.ViewTreeObserver;

/**
 * Pre-draw listener on the compose text field that computes the maximum height
 * from the measured height and maxLineCount.
 */
class ComposeHeightPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final MessageRecipientSelectionActivity activity;

    ComposeHeightPreDrawListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first, so the maximum height is computed only once, on the first pre-draw after
        // layout.
        activity.composeMessage.getViewTreeObserver().removeOnPreDrawListener(this);
        int measuredHeight = activity.composeMessage.getMeasuredHeight();
        activity.selectedPosition = measuredHeight;
        activity.maxComposeHeight = activity.selectedPosition;

        // Add (measured height - 5) for each line beyond the first, up to maxLineCount
        int lineDiff = activity.maxComposeHeight - 5;
        // Example: measured 40 and maxLineCount 3 give 40 + 35 + 35 = 110. A maxLineCount of 1 or
        // less keeps 40.
        for (int i = 0; i < activity.maxLineCount - 1; ++i) {
            activity.maxComposeHeight += lineDiff;
        }

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("MaxHeight onPreDraw ").append(activity.maxComposeHeight);
        // Returning true lets this frame draw.
        return true;
    }
}
