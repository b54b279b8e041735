/*
 * Dialog that edits one line of text, a group name or a group description, with the fragment tag
 * choosing which. The starting text is read from pendingText when a runnable posted in
 * onCreateView runs, so setPendingText has to be called before then. Save either writes the text
 * into the new-group screen's name field or, for the "moods-group" and "group-desc" tags, posts a
 * MoodsGroupEvent on the default EventBus. A text watcher keeps Save enabled only while the field
 * holds non-blank text.
 */
package ph.privivex.nce.messages.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.moods.event.MoodsGroupEvent;

public class GroupNameEdit extends OptimizedDialogFragment implements View.OnClickListener {

    private String className = GroupNameEdit.class.getName();

    /**
     * Set to the latest dialog whose view was created; dismissing does not clear it.
     */
    private static GroupNameEdit instance;

    public static GroupNameEdit getInstance() {
        return instance;
    }
    @BindView(R.id.grpTitle) TextView mTitle;
    @BindView(R.id.edit_groupname) EditText mGroupName;
    @BindView(R.id.grp_name_cancel) Button mCancelBtn;
    @BindView(R.id.grp_name_save) Button mSaveBtn;
    private InputMethodManager inputMethodManager;
    private EventBus eventBus;
    /**
     * Text shown when the field is filled; null becomes an empty string both in setPendingText and
     * in ShowPendingTextRunnable.
     */
    String pendingText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Window features must be requested before content is
            // added, which is why this happens in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View rootView = layoutInflater.inflate(R.layout.dialog_group_name_edit, viewGroup, false);
        ButterKnife.bind(this, rootView);
        inputMethodManager = (InputMethodManager) VoopeeApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard opens together with the dialog.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        eventBus = EventBus.getDefault();
        // Posted so the text is set once the field is attached and laid out.
        mGroupName.post(new ShowPendingTextRunnable(this));
        // A "group-desc" tag, matched here in any case, raises the limit to 40 characters and
        // capitalises sentences; any other tag keeps 20 characters with capitalised words.
        int groupNameMaxLength = 20;
        if (!TextUtils.isEmpty(getTag()) && getTag().equalsIgnoreCase("group-desc")) {
            groupNameMaxLength = 40;
            mTitle.setText(R.string.label_group_desc);
            mGroupName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
            mTitle.setText(R.string.save_button_title);
            mGroupName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        // setFilters replaces any filters the field had before, such as ones from the layout.
        mGroupName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(groupNameMaxLength)});
        mGroupName.addTextChangedListener(new SaveButtonTextWatcher(this));
        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        instance = this;
        return rootView;
    }

    @Override
    public void dismiss() {
        // The dialog is unregistered from the bus, and after dismissal the pending text is reset
        // to empty.
        eventBus.unregister(this);
        super.dismiss();
        pendingText = "";
    }

    public final void setPendingText(String pendingText) {
        if (pendingText == null) {
            pendingText = "";
        }
        this.pendingText = pendingText;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden on any click in this dialog, before the button is told apart.
        this.inputMethodManager.hideSoftInputFromWindow(this.mGroupName.getWindowToken(), 0);
        switch (view.getId()) {
            case R.id.grp_name_cancel:
                dismiss();
                return;
            case R.id.grp_name_save:
                // Tags are compared exactly here: "moods-group" posts a rename, "group-desc" posts
                // a description edit, and an empty or other tag writes into the new group view's
                // groupNameField.
                if (TextUtils.isEmpty(getTag()) || !getTag().equals("moods-group")) {
                    if (TextUtils.isEmpty(getTag()) || !getTag().equals("group-desc")) {
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView.groupNameField.setText(this.mGroupName.getText());
                    } else {
                        // Both events carry null as their second argument and the field's text as
                        // a plain string.
                        this.eventBus.post(new MoodsGroupEvent(MoodsGroupEvent.ACTION_EDIT_DESCRIPTION, null, this.mGroupName.getText().toString()));
                    }
                } else {
                    this.eventBus.post(new MoodsGroupEvent(MoodsGroupEvent.ACTION_RENAME, null, this.mGroupName.getText().toString()));
                }
                dismiss();
                return;
            default:
                return;
        }
    }

    /**
     * Once the field is laid out: it shows the text handed to the dialog, with the cursor at its end,
     * and takes the focus.
     */
    static class ShowPendingTextRunnable implements Runnable {
        final GroupNameEdit dialog;

        ShowPendingTextRunnable(GroupNameEdit dialog) {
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

    /**
     * Save can be pressed only while the field holds more than blanks.
     */
    static class SaveButtonTextWatcher implements TextWatcher {
        final GroupNameEdit dialog;

        SaveButtonTextWatcher(GroupNameEdit dialog) {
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
            // Spaces alone keep Save disabled; because the listener is added before the posted
            // runnable runs, its setText also fires this, so an empty starting text shows Save
            // disabled.
            this.dialog.mSaveBtn.setEnabled(s.toString().trim().length() > 0);
        }
    }
}
