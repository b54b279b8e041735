package ph.privivex.nce.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.account.AccountWebServiceStandIn;

/**
 * A greeting recorded on the greetings page is kept, uploaded to the account web service stand-in,
 * played back from the list and, chosen there, applied by one tap on Close; the page's toolbar
 * follows the active greeting, whose item leaves the edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GreetingsTest extends MoreTestBase {

    private static final byte[] RECORDING = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @Test
    public void theGreetingsToolbarFollowsTheActiveGreeting() {
        openGreetings();
        // the greeting AA tapped as the active one: the toolbar shows the server's active greeting
        UserTap.tapRow(more().greetingsView.greetingsListView, more().greetingsView.greetingsAdapter.greetingNames.indexOf("AA"));
        idleFor(300);
        Menu menu = activity.toolbarManager.toolbar.getMenu();
        assertTrue(menu.findItem(2131297519).isVisible());
        assertFalse(menu.findItem(2131297504).isVisible());
    }

    @Test
    public void greetingIsRecordedUploadedPlayedBackAndAppliedWithOneTap() throws Exception {
        openGreetings();

        // the record action of the toolbar opens the recorder
        tapToolbarItem(activity.toolbar, R.id.action_save_item);
        MMSAudioDialog recorder = (MMSAudioDialog) more().greetingsView.getChildFragmentManager().findFragmentByTag("greetings");
        // what the recorder leaves when a greeting recording ends
        File dir = new File(Constants.greetingsDir);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "greetings_temp.m4a"));
        out.write(RECORDING);
        out.close();
        EditText name = (EditText) recorder.getView().findViewById(R.id.record_name);
        UserTap.assertReachable(name);
        name.setText("Hello");
        tapToolbarItem((Toolbar) recorder.getView().findViewById(R.id.toolbar), R.id.action_this_conversation_send);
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
        ListView list = view.greetingsListView;
        int position = view.greetingsAdapter.greetingNames.indexOf("Hello.m4a");
        list.setSelection(position);
        idleFor(150);
        UserTap.tap(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.greeting_play));
        assertTrue(view.greetingsAdapter.mediaPlayer.isPlaying());

        // chosen as the active greeting, one tap on Close applies it
        UserTap.tapRow(list, position);
        UserTap.tap(view.getView().findViewById(R.id.update_greetings_button));
        await("applied on the server", () -> account.subscriber(OWN_NUMBER).applied == 2);

        // the list again: the active greeting's item leaves the edit mode that select-all opened
        UserTap.tap(more().greetingVoicemailFragment.getView().findViewById(R.id.detailRoot));
        await("greetings shown", () -> more().greetingsView.greetingsAdapter != null && more().greetingsView.greetingsAdapter.getCount() == 2
                && (more().greetingsDialog == null || !more().greetingsDialog.isShowing()));
        tapToolbarItem(activity.toolbar, R.id.action_selectall);
        assertTrue(more().greetingsView.isManageGreetingMode);
        tapToolbarItem(activity.toolbar, 2131297519);
        assertFalse(more().greetingsView.isManageGreetingMode);
    }

    @Test
    public void greetingSettingsReadTheSameFromAppAndServerOnALaterStart() throws Exception {
        // the account service keeps its records in a file, as at the start (StartApp)
        File record = new File(context.getCacheDir(), "account-greetings.json");
        account.keepRecordIn(record);
        openGreetings();
        // a later start: the service as well as the app start again
        account.stop();
        account = new AccountWebServiceStandIn(SettingsProvider.HOST, SettingsProvider.ACCOUNT_WS_PORT).start().keepRecordIn(record);
        restartApp();
        // the settings page, then the list, loaded from the server, closed: voicemail is still off
        tapMoreItem(5);
        UserTap.tap(more().greetingVoicemailFragment.getView().findViewById(R.id.detailRoot));
        await("greetings shown", () -> more().greetingsView.greetingsAdapter != null
                && (more().greetingsDialog == null || !more().greetingsDialog.isShowing()));
        UserTap.tap(more().greetingsView.getView().findViewById(R.id.update_greetings_button));
        idleFor(300);
        SwitchCompat voicemail = (SwitchCompat) more().greetingVoicemailFragment.getView().findViewById(R.id.user_voicemail_switch);
        UserTap.assertReachable(voicemail);
        assertFalse(voicemail.isChecked());
        assertEquals("0", account.subscriber(OWN_NUMBER).voicemailOn);
    }

    /**
     * Greeting and voicemail of the More menu, its settings sent, then the list of greetings, loaded
     * from the server, as it shows once its loading ends.
     */
    private void openGreetings() {
        tapMoreItem(5);
        final GreetingVoicemailFragment settings = more().greetingVoicemailFragment;
        // the voicemail switch turned off: the greeting and voicemail settings go to the server
        UserTap.tap(settings.getView().findViewById(R.id.user_voicemail_switch));
        await("settings sent", new Condition() {
            @Override
            public boolean met() {
                return "0".equals(account.subscriber(OWN_NUMBER).voicemailOn) && GreetingsManager.pendingRequests.isEmpty();
            }
        });
        // the greeting row opens the list, loaded from the server; its loading dialog covers the
        // page until the list shows
        UserTap.tap(settings.getView().findViewById(R.id.detailRoot));
        await("greetings shown", new Condition() {
            @Override
            public boolean met() {
                GreetingsView view = more().greetingsView;
                return view != null && view.greetingsAdapter != null && view.greetingsListView.getChildCount() > 0
                        && UserTap.reachable(view.greetingsListView.getChildAt(0))
                        && (more().greetingsDialog == null || !more().greetingsDialog.isShowing());
            }
        });
    }
}
