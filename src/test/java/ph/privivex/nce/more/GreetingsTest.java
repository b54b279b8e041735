package ph.privivex.nce.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.messages.mms.MMSAudioDialog;

/**
 * A greeting recorded on the greetings page is kept, uploaded to the account web service stand-in
 * and played back from the list; the page's toolbar follows the active greeting.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingsTest extends MoreTestBase {

    private static final byte[] RECORDING = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theGreetingsToolbarFollowsTheActiveGreeting() {
        openGreetings();
        await("the list shown", () -> more().greetingsView.greetingsAdapter != null);
        // the greeting AA tapped as the active one: the toolbar shows the server's active greeting
        ListView list = more().greetingsView.greetingsListView;
        int position = more().greetingsView.greetingsAdapter.greetingNames.indexOf("AA");
        assertTrue(list.getChildAt(position).isShown());
        list.performItemClick(list.getChildAt(position), position, 0);
        idleFor(300);
        Menu menu = activity.toolbarManager.toolbar.getMenu();
        assertTrue(menu.findItem(2131297519).isVisible());
        assertFalse(menu.findItem(2131297504).isVisible());
    }

    @Test
    public void greetingIsRecordedUploadedAndPlayedBack() throws Exception {
        openGreetings();

        // the record action of the toolbar opens the recorder
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(R.id.action_save_item), null);
        idleFor(300);
        MMSAudioDialog recorder = (MMSAudioDialog) more().greetingsView.getChildFragmentManager().findFragmentByTag("greetings");
        // what the recorder leaves when a greeting recording ends
        File dir = new File(Constants.greetingsDir);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "greetings_temp.m4a"));
        out.write(RECORDING);
        out.close();
        ((EditText) recorder.getView().findViewById(R.id.record_name)).setText("Hello");
        recorder.onOptionsItemSelected(new RoboMenuItem(R.id.action_this_conversation_send));
        await("uploaded", new Condition() {
            @Override
            public boolean met() {
                return account.greetingNames(OWN_NUMBER).contains("Hello.m4a") && GreetingsManager.sendingGreetings.isEmpty();
            }
        });
        assertArrayEquals(RECORDING, account.subscriber(OWN_NUMBER).greetings.get(2).audio);
        Cursor row = GreetingsTable.getAllGreetings();
        int objId = -1;
        String path = null;
        while (row.moveToNext()) {
            if ("Hello.m4a".equals(row.getString(row.getColumnIndex("filename")))) {
                objId = row.getInt(row.getColumnIndex("obj_id"));
                path = row.getString(row.getColumnIndex("path"));
            }
        }
        row.close();
        assertEquals(2, objId);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final GreetingsView view = more().greetingsView;
        await("greeting listed", new Condition() {
            @Override
            public boolean met() {
                return view.greetingsAdapter != null && view.greetingsAdapter.greetingNames.contains("Hello.m4a");
            }
        });
        int position = view.greetingsAdapter.greetingNames.indexOf("Hello.m4a");
        View rowView = view.greetingsAdapter.getView(position, null, view.greetingsListView);
        rowView.findViewById(R.id.greeting_play).performClick();
        assertTrue(view.greetingsAdapter.mediaPlayer.isPlaying());
    }

    /** Greeting and voicemail of the More menu, its settings sent, then the list of greetings, loaded from the server. */
    private void openGreetings() {
        tapMoreItem(5);
        final GreetingVoicemailFragment settings = more().greetingVoicemailFragment;
        // the voicemail switch turned off: the greeting and voicemail settings go to the server
        settings.getView().findViewById(R.id.user_voicemail_switch).performClick();
        await("settings sent", new Condition() {
            @Override
            public boolean met() {
                return "0".equals(account.subscriber(OWN_NUMBER).voicemailOn) && GreetingsManager.pendingRequests.isEmpty();
            }
        });
        // the greeting row opens the list, loaded from the server
        settings.getView().findViewById(R.id.detailRoot).performClick();
        await("greetings loaded", new Condition() {
            @Override
            public boolean met() {
                return GreetingsTable.getCount() == 2 && more().greetingsView != null;
            }
        });
    }
}
