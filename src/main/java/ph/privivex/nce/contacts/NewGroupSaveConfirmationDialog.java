/*
 * Confirmation dialog for saving a group, shown as an untitled activity with the member count
 * taken from the "count" Intent extra (0 if absent). Either button sets a result for the caller
 * and closes the dialog; isStarted is true only while it is started.
 */
package ph.privivex.nce.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;

/**
 * Dialog that asks the user to confirm saving the group
 * 
 */
public class  NewGroupSaveConfirmationDialog extends NCEBaseActivity implements View.OnClickListener {

    public static boolean isStarted = false;

    private int count;

    private static NewGroupSaveConfirmationDialog instance;

    public static NewGroupSaveConfirmationDialog getInstance() {
	return instance;
    }

    private TextView countView;

    private View cancelButton;
    private View okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Window features have to be requested before content is set, so this comes first.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	// The static instance is overwritten on each creation, so getInstance returns the most
	// recently created dialog.
	this.instance = this;
	setContentView(R.layout.new_group_save_confirmation);

	countView = (TextView) findViewById(R.id.countText);

	Intent i = getIntent();
	this.count = i.getIntExtra("count", 0);
	updateCountText();
	cancelButton = this.findViewById(R.id.cancelBtn);
	okButton = this.findViewById(R.id.okBtn);
	
	this.cancelButton.setOnClickListener(this);
	this.okButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onPause() {
	super.onPause();

    }

    @Override
    protected void onStart() {
	super.onStart();
	isStarted = true;

    }

    @Override
    protected void onStop() {
	super.onStop();
	isStarted = false;

    }

    /**
     * Needs countView bound, which is why onCreate calls it only after findViewById.
     */
    public final void updateCountText() {
	countView.setText(VoopeeApplication.getAppContext().getString(
		R.string.new_text_you_have_x_contact_in_your_group, count));
    }


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancelBtn:
			this.setResult(RESULT_CANCELED);
			break;
		case R.id.okBtn:
			// OK returns the launching Intent as result data, so the caller gets its own extras
			// back.
			this.setResult(RESULT_OK, this.getIntent());
			break;
		}
		// Every click finishes the dialog, including clicks on views other than the two buttons.
		this.finish();
	}

}
