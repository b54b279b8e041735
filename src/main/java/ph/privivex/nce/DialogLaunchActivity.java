package ph.privivex.nce;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * Dialog-styled activity that BootCompleteReceiver starts once the SIM is ready, with the outcome
 * of its SIM identity check in the "user-state" extra: 2 when the SIM is the one stored, 3 when it
 * differs. A different SIM shows the change-SIM warning, whose positive button opens sign-up;
 * any other state has nothing to show and the activity closes.
 */
public class DialogLaunchActivity extends NCEBaseActivity implements View.OnClickListener {

    private static final String TAG = DialogLaunchActivity.class.getSimpleName();
    public static final int USER_STATE_SIM_CHANGED = 3;

    private Button positiveButton;
    private Button negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (getIntent().getIntExtra("user-state", 0) != USER_STATE_SIM_CHANGED) {
            finish();
            return;
        }

        ThemeUtils.applyDialogTheme(this);
        setContentView(R.layout.activity_generic_dialog);

        ((TextView) findViewById(R.id.textViewTitle)).setText(StringUtils.getString(R.string.dialog_title_warning));
        ((TextView) findViewById(R.id.textViewMessage)).setText(StringUtils.getString(R.string.change_sim_card_warning));
        positiveButton = (Button) findViewById(R.id.button1);
        negativeButton = (Button) findViewById(R.id.button2);
        positiveButton.setText(StringUtils.getString(R.string.prompt_convert_act).toUpperCase());
        negativeButton.setText(StringUtils.getString(R.string.dialog_button_cancel));
        findViewById(R.id.btnOk).setVisibility(View.GONE);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == positiveButton) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
