/*
 * Shows a dialog-themed screen with four radio options and a top-up button. onClick checks the
 * options in order and acts on the first checked one: the first does nothing, the second and third
 * show different "not available" snackbars, and the fourth opens HalfPriceAndroidClientActivity
 * and finishes. With nothing checked, a tap does nothing.
 */
package ph.privivex.nce;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.ThemeUtils;

public class TopUpActivity extends NCEBaseActivity implements View.OnClickListener{

    private RadioButton rbOne,rbTwo,rbThree,rbFour;
    private Button btnTopUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This has to run before any content is set, because the platform rejects window features
        // requested after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title

        super.onCreate(savedInstanceState);

        ThemeUtils.applyDialogTheme(this);

        setContentView(R.layout.activity_topup);
        rbOne = (RadioButton)findViewById(R.id.radio_button_one);
        rbTwo = (RadioButton)findViewById(R.id.radio_button_two);
        rbThree = (RadioButton)findViewById(R.id.radio_button_three);
        rbFour = (RadioButton)findViewById(R.id.radio_button_four);
        btnTopUp = (Button)findViewById(R.id.button_eload);
        btnTopUp.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (rbOne.isChecked()) {
            return;
        }else if(rbTwo.isChecked()){
            SnackBarManager.show(btnTopUp, R.string.feature_not_yet_available);
            return;
        }else if(rbThree.isChecked()){
            SnackBarManager.show(btnTopUp, R.string.feature_not_yet_available_short);
            return;
        }else if(rbFour.isChecked()){
            startActivity(new Intent(this, HalfPriceAndroidClientActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the back press closes this screen, the more page is shown through the static
        // instance, so HalfPriceAndroidClientActivity.getInstance() must return a live activity
        // here.
        HalfPriceAndroidClientActivity.getInstance().moreManager.showMorePage();
    }
}
