package ph.privivex.nce.messages.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Save can be pressed only while the field holds more than blanks.
 */
class GroupNameEdit$2 implements TextWatcher {
    final GroupNameEdit dialog;

    GroupNameEdit$2(GroupNameEdit dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.dialog.mSaveBtn.setEnabled(s.toString().trim().length() > 0);
    }
}
