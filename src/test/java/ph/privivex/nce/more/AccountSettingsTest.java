package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ph.privivex.nce.R;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.webservice.MyInfo;

/**
 * The account settings of the More page, each stored on the SIP server stand-in as the app sends
 * it: abroad rules, call forwarding, blocking and my info.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends MoreTestBase {

    @Test
    public void abroadRuleIsSentAndReadBackAfterARestart() throws Exception {
        openAbroadSettings();
        ((RadioButton) activity.findViewById(R.id.callFirstOption2)).setChecked(true);
        activity.findViewById(R.id.check_button).performClick();
        await("abroad rule sent", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_OUT_CALL_AB") != null
                        && server.getSetting(OWN_NUMBER, "SET_OUT_CALL_AB").contains("Opt1=2");
            }
        });

        restartApp();
        openAbroadSettings();
        assertTrue(((RadioButton) activity.findViewById(R.id.callFirstOption2)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.callFirstOption1)).isChecked());
    }

    /** More, "Minimize my bill", "When I'm abroad", its settings. */
    private void openAbroadSettings() {
        tapMoreItem(4);
        activity.findViewById(R.id.abroadLayout).performClick();
        idleFor(300);
        activity.findViewById(R.id.abroadOptionLayout).performClick();
        idleFor(300);
    }

    @Test
    public void forwardingNumberIsSetAndCleared() {
        tapMoreItem(8);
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

        tapMoreItem(8);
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
        tapMoreItem(7);
        // the add-a-contact icon of the toolbar
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(2131297505), null);
        idleFor(300);
        AddStopPersonFragment add = more().addStopPersonFragment;
        add.nameField.setText("Ben Reyes");
        add.numberField.setText(OTHER_NUMBER);
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(R.id.action_save), null);
        await("blocked on the server", new Condition() {
            @Override
            public boolean met() {
                return server.isBlocked(OWN_NUMBER, OTHER_NUMBER);
            }
        });
        assertTrue(blockedHere());

        tapMoreItem(7);
        ListView list = (ListView) more().stopThisPersonFragment.getView().findViewById(R.id.listview);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(OTHER_NUMBER.substring(2))) {
                row = i;
            }
        }
        more().stopThisPersonFragment.onItemLongClick(list, null, row, row);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("unblocked on the server", new Condition() {
            @Override
            public boolean met() {
                return !server.isBlocked(OWN_NUMBER, OTHER_NUMBER);
            }
        });
        assertFalse(blockedHere());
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
    public void myInfoShowsTheSignUpNameAndPhotoAndSavesANewName() throws Exception {
        // as sign-up left them: the name given and the photo picked
        Prefs.putString2("FNAME", "Ana");
        Prefs.putString2("LNAME", "Cruz");
        Prefs.putString2("EMAIL", "ana@example.com");
        MyInfo signedUp = new MyInfo();
        signedUp.setmFname("Ana");
        signedUp.setmLname("Cruz");
        signedUp.setmEmail("ana@example.com");
        Common.getInstance().saveMyInfo(signedUp);
        File photo = NCEFileUtility.getTempFile();
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        tapMoreItem(0);
        final MyInfoFragment info = more().myInfoFragment;
        assertEquals("Ana", info.text_fname.getText().toString());
        assertEquals("Cruz", info.text_lname.getText().toString());
        await("the photo shown", new Condition() {
            @Override
            public boolean met() {
                return info.profilePic.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap().getWidth() == 40;
            }
        });

        info.text_fname.setText("Maria");
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(R.id.action_save), null);
        await("saved on the server", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA") != null
                        && server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA").contains("Maria");
            }
        });
        assertEquals("Maria", Prefs.getString2("FNAME", ""));
        await("kept", new Condition() {
            @Override
            public boolean met() {
                return "Maria".equals(Common.getInstance().getMyInfo().getmFname());
            }
        });
    }
}
