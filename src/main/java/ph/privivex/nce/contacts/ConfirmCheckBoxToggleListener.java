/*
 * Click handler that keeps the invite checkbox's button drawable in step with its checked state,
 * choosing the activity's checked or unchecked drawable on each click.
 */
package ph.privivex.nce.contacts;

import android.view.View;

class ConfirmCheckBoxToggleListener implements View.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    ConfirmCheckBoxToggleListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.inviteCheckBox.isChecked()) {
            activity.inviteCheckBox.setButtonDrawable(activity.checkedDrawable);
        } else {
            activity.inviteCheckBox.setButtonDrawable(activity.uncheckedDrawable);
        }
    }
}
