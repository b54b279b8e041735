/*
 * Runs a pop-up activity that pages through newly received messages. onCreate builds a ViewPager
 * over a NewMessagesAdapter and adds the message from the launching intent. onNewIntent adds each
 * later one, and the newest message always becomes the visible page. The static instance lets
 * other code reach the live activity through getInstance, and isShowing is true only between
 * onResume and onPause or close.
 */
package ph.privivex.nce.background;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

/**
 * A pop-up activity paging through newly received messages. Each start adds the message carried
 * by its intent extras ("address", "name", "date", "body", "type").
 */
public class MessageAlertDialog extends Activity {

    public static boolean isShowing = false;
    private static MessageAlertDialog instance;

    private NewMessagesAdapter adapter;
    private ViewPager pager;

    public static MessageAlertDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        adapter = new NewMessagesAdapter(this);
        pager = new ViewPager(this);
        pager.setAdapter(adapter);
        setContentView(pager);
        addMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addMessage(intent);
    }

    private void addMessage(Intent intent) {
        // An intent without an "address" extra adds nothing, so a plain relaunch creates no empty
        // page.
        if (intent == null || intent.getStringExtra("address") == null) {
            return;
        }
        adapter.messages.add(new UnreadMessage(intent.getStringExtra("address"), intent.getStringExtra("name"),
                intent.getStringExtra("date"), intent.getStringExtra("body"), intent.getIntExtra("type", 0)));
        refresh();
        // Moves to the message just added. Example: with three messages the pager shows index 2.
        pager.setCurrentItem(adapter.getCount() - 1);
    }

    /** Redraws the messages, e.g. after the contacts (and so the senders' names) changed. */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void close() {
        isShowing = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instance is cleared only if it is still this activity, so a newer one set by its own
        // onCreate is kept.
        if (instance == this) {
            instance = null;
        }
    }
}
