/*
 * Shows the launching intent's data URI, as a string, in the view_group layout's text_view_empty
 * view.
 */
package ph.privivex.nce.sync.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ph.privivex.nce.R;

public class ViewGroupActivity extends Activity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group);
        messageView = (TextView) findViewById(R.id.text_view_empty);
        messageView.setText(getIntent().getDataString());
    }
}
