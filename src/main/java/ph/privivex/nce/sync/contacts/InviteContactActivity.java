/*
 * Shows the launching intent's data URI, as a string, in the invite_contact layout's message view.
 */
package ph.privivex.nce.sync.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ph.privivex.nce.R;

public class InviteContactActivity extends Activity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_contact);
        messageView = (TextView) findViewById(R.id.view_invite_message);
        messageView.setText(getIntent().getDataString());
    }
}
