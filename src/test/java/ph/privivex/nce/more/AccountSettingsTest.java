package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.MyInfo;

/**
 * The account settings of the More page, each stored on the SIP server stand-in as the app sends
 * it: abroad rules, call forwarding, blocking, my info, and the message font size.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends MoreTestBase {

    @Test
    public void abroadRuleIsSentAndReadBackAfterARestart() {
        more().showMinimize();
        more().minimizeManager.showAbroadStepOne();
        idle();
        ((RadioButton) activity.findViewById(R.id.callFirstOption2)).setChecked(true);
        more().minimizeManager.abroadView.abroadSettings.saveSettings();
        await("abroad rule kept", new Condition() {
            @Override
            public boolean met() {
                return Common.getInstance().getOutgoingAbroadSettings().getmCallAb().startsWith("Opt1=2");
            }
        });
        await("abroad rule sent", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_OUT_CALL_AB").contains("Opt1=2");
            }
        });

        // the app starts again
        activityController.pause().stop().destroy();
        activityController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class).setup();
        activity = activityController.get();
        await("main screen", new Condition() {
            @Override
            public boolean met() {
                return activity.moreManager != null;
            }
        });
        more().showMinimize();
        more().minimizeManager.showAbroadStepOne();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.callFirstOption2)).isChecked());
    }

    @Test
    public void forwardingNumberIsSetAndCleared() {
        more().showCallForwarding();
        idle();
        final CallForwardingView view = more().callForwardingView;
        view.callForwardingBtn.setChecked(true);
        view.callDivertBtn.setChecked(false);
        view.divertEdTxt.setText("639170000009");
        view.getView().findViewById(R.id.apply_btn).performClick();
        await("forwarding set", new Condition() {
            @Override
            public boolean met() {
                return "639170000009".equals(server.getSetting(OWN_NUMBER, "SET_CALL_FORWARDING"));
            }
        });

        more().showCallForwarding();
        idle();
        more().callForwardingView.callForwardingBtn.setChecked(false);
        more().callForwardingView.divertEdTxt.setText("");
        more().callForwardingView.getView().findViewById(R.id.apply_btn).performClick();
        await("forwarding cleared", new Condition() {
            @Override
            public boolean met() {
                return "".equals(server.getSetting(OWN_NUMBER, "SET_CALL_FORWARDING"));
            }
        });
        assertFalse(Common.getInstance().isCallForwardingEnabled());
    }

    @Test
    public void contactIsBlockedAndUnblocked() {
        activity.currentPage = 5;
        more().showStopThisPerson();
        AddStopPersonFragment add = more().addStopPersonFragment;
        add.isNewEntry = true;
        more().showAddStopThisPerson();
        idle();
        add.nameField.setText("Ben Reyes");
        add.numberField.setText(OTHER_NUMBER);
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(R.id.action_save), null);
        await("blocked on the server", new Condition() {
            @Override
            public boolean met() {
                return server.getAccount(OWN_NUMBER).blocked.contains(OTHER_NUMBER);
            }
        });
        assertTrue(blockedHere());

        idle();
        NCEUpdateConnections.connectionState = 1;
        ListView list = (ListView) more().stopThisPersonFragment.getView().findViewById(R.id.listview);
        more().stopThisPersonFragment.onItemLongClick(list, null, 1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(blockedHere());
        assertTrue(server.getSetting(OWN_NUMBER, "BLOCK_CALLER").contains("-1"));
    }

    private static boolean blockedHere() {
        Cursor cursor = StopThisPersonTable.getStopThisPersonByNumber(OTHER_NUMBER);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Test
    public void myInfoShowsTheSignUpNameAndSavesANewOne() {
        // as sign-up left them
        Prefs.putString2("FNAME", "Ana");
        Prefs.putString2("LNAME", "Cruz");
        MyInfo signedUp = new MyInfo();
        signedUp.setmFname("Ana");
        signedUp.setmLname("Cruz");
        Common.getInstance().setMyInfo(signedUp);

        more().showMyInfo();
        idle();
        MyInfoFragment info = more().myInfoFragment;
        assertEquals("Ana", info.text_fname.getText().toString());
        assertEquals("Cruz", info.text_lname.getText().toString());

        info.text_fname.setText("Maria");
        new ProfileSaveRunnable(info).run();
        await("saved on the server", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA").contains("Maria");
            }
        });
        assertEquals("Maria", Prefs.getString2("FNAME", ""));
        assertEquals("Maria", Common.getInstance().getMyInfo().getmFname());
    }

    @Test
    public void fontSizeChangesTheConversationText() {
        more().showGeneralSettings();
        more().showFontSizeView();
        idle();
        ChangeFontSizeView page = more().getFontSizeView();
        page.fontSizeSeekBar.setProgress(4);
        NceAppSettings.Messaging.setFontSize(activity, page.fontSizeSeekBar.getProgress());

        int[] sizes = activity.getResources().getIntArray(2130903040);
        // the size a conversation bubble is drawn in
        assertEquals(20, sizes[NceAppSettings.Messaging.getFontSizeIndex()]);
    }
}
