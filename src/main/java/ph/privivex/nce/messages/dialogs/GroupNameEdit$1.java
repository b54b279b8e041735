package ph.privivex.nce.messages.dialogs;

/**
 * Once the field is laid out: it shows the text handed to the dialog, with the cursor at its end,
 * and takes the focus.
 */
class GroupNameEdit$1 implements Runnable {
    final GroupNameEdit dialog;

    GroupNameEdit$1(GroupNameEdit dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String text = this.dialog.pendingText != null ? this.dialog.pendingText : "";
        this.dialog.mGroupName.setText(text);
        this.dialog.mGroupName.setSelection(this.dialog.mGroupName.getText().length());
        this.dialog.mGroupName.requestFocus();
    }
}
