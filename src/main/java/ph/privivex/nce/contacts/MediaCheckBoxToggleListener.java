package ph.privivex.nce.contacts;

import android.view.View;

/**
 * Click handler that keeps the file-info checkbox's button drawable in step with its checked
 * state, choosing the activity's checked or unchecked drawable on each click.
 */
class MediaCheckBoxToggleListener implements View.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    MediaCheckBoxToggleListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.fileInfoCheckBox.isChecked()) {
            activity.fileInfoCheckBox.setButtonDrawable(activity.checkedDrawable);
        } else {
            activity.fileInfoCheckBox.setButtonDrawable(activity.uncheckedDrawable);
        }
    }
}
