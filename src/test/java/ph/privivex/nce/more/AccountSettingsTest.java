package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneCamera;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;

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
    public void countryExceptionIsAddedAndRemoved() {
        tapMoreItem(4);
        activity.findViewById(R.id.abroadLayout).performClick();
        idleFor(300);
        // the countries of the abroad screen, then its country button
        View countries = activity.findViewById(R.id.countryOptionLayout);
        assertTrue(countries.isShown());
        countries.performClick();
        idleFor(300);
        View add = activity.findViewById(R.id.countriesToBeEnabled).findViewById(R.id.countryOptionLayout);
        assertTrue(add.isShown());
        add.performClick();
        idleFor(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Albania
        ((NumberPickerView) picker.findViewById(R.id.picker)).setValue(1);
        picker.findViewById(R.id.dialog_done_button).performClick();
        await("the exception sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_OUT_MMS_AB_EX");
                return sent != null && sent.contains("\"AL\"");
            }
        });
        assertEquals(1, exceptionsHere());

        // the toolbar's remove item, the country ticked, confirmed
        assertTrue(activity.toolbar.getMenu().findItem(2131297550).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(2131297550, 0);
        idleFor(300);
        DialogFragment remove = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deleteCountry");
        ListView rows = (ListView) remove.getView().findViewById(R.id.list);
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        Toolbar bar = (Toolbar) remove.getView().findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.confirm).isEnabled());
        bar.getMenu().performIdentifierAction(R.id.confirm, 0);
        await("the removal sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_IN_CALL_AB_EX");
                return sent != null && sent.contains("\"countries\":\"AL\"");
            }
        });
        assertEquals(0, exceptionsHere());
    }

    @Test
    public void countryExceptionIsRemovedByALongPressOnItsRow() {
        int[] rule = new int[]{1, 0, 0};
        CountryExceptionsTable.insert("Albania", "AL", 355, rule, rule, rule, rule, rule, rule);
        tapMoreItem(4);
        activity.findViewById(R.id.abroadLayout).performClick();
        idleFor(300);
        activity.findViewById(R.id.countryOptionLayout).performClick();
        idleFor(300);
        // the country's row in the countries of the abroad screen, held, the removal confirmed
        View row = ((ViewGroup) activity.findViewById(R.id.countriesToBeEnabled).findViewById(R.id.listView)).getChildAt(0);
        assertTrue(row.isShown());
        row.performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the removal sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_OUT_MMS_AB_EX");
                return sent != null && sent.contains("\"countryIso\":\"AL\"") && sent.contains("\"removed\":true");
            }
        });
        assertEquals(0, exceptionsHere());
    }

    private static int exceptionsHere() {
        Cursor cursor = CountryExceptionsTable.getAll();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void homeRulesAreSavedFromTheSummaryAndShownOnTheNextStart() throws Exception {
        tapMoreItem(4);
        activity.findViewById(R.id.layout_minimize_start).performClick();
        idleFor(300);
        activity.findViewById(2131297814).performClick();
        View check = activity.findViewById(R.id.check_button);
        assertTrue(check.isShown());
        check.performClick();
        await("home rules sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_OUT_CALL_HC");
                return sent != null && sent.contains("Opt1=2");
            }
        });
        // the next start opens the page, its rule kept (the groups left alone were saved as none)
        restartApp();
        tapMoreItem(4);
        activity.findViewById(R.id.layout_minimize_start).performClick();
        idleFor(300);
        assertTrue(((RadioButton) activity.findViewById(2131297814)).isChecked());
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
    public void forwardingBarredByAnExceptionCountryOpensItsAbroadSettings() {
        int[] rule = new int[]{1, 0, 0};
        // Albania's own rule bars forwarding incoming calls
        CountryExceptionsTable.insert("Albania", "AL", 355, rule, rule, new int[]{3, 0, 0}, rule, rule, rule);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("al");
        shadowOf(telephony).setIsNetworkRoaming(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(300);

        tapMoreItem(8);
        more().callForwardingView.callForwardingBtn.performClick();
        idleFor(300);
        AlertDialog barred = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(barred.isShowing());
        barred.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(300);
        // the abroad settings of Albania
        View settings = activity.findViewById(R.id.settingsLayout);
        assertTrue(settings.isShown());
        TextView title = (TextView) more().minimizeManager.rootView.findViewById(R.id.title);
        assertEquals(String.format(context.getString(R.string.ph_privivex_nce_my_account_when_im_abroad_title_exceptions_edit),
                "Albania"), title.getText().toString());
    }

    @Test
    public void contactIsBlockedAndUnblocked() {
        tapMoreItem(7);
        // the add item of the page's toolbar; back from the add page is the list again
        tapAddItem();
        activity.onBackPressed();
        idleFor(300);
        assertTrue(more().stopThisPersonFragment.isVisible());
        tapAddItem();
        AddStopPersonFragment add = more().addStopPersonFragment;
        assertTrue(add.isVisible());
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

    private void tapAddItem() {
        MenuItem item = activity.toolbarManager.toolbar.getMenu().findItem(2131297505);
        assertNotNull("no add item on the toolbar", item);
        assertTrue(item.isVisible());
        // the screen ignores a toolbar tap within a second of the one before (onOptionsItemSelected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.toolbarManager.toolbar.getMenu().performIdentifierAction(2131297505, 0);
        idleFor(300);
    }

    private static boolean blockedHere() {
        Cursor cursor = StopThisPersonTable.findByNumber(OTHER_NUMBER);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Test
    public void myInfoSavesANewNameAndPhotoThatTheServersHold() throws Exception {
        // as sign-up left them: the name given and the photo picked
        signedUpAsAna();
        File photo = NCEFileUtility.getTempFile();
        photo.getParentFile().mkdirs();
        writePicture(photo, 40, 30);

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

        // the first name row opens its edit dialog
        assertTrue(info.tapFName.isShown());
        info.tapFName.performClick();
        idleFor(300);
        MyInfoEdit edit = MyInfoEdit.getInstance();
        assertTrue(edit.getDialog().isShowing());
        edit.inputField.setText("Maria");
        edit.saveButton.performClick();
        idleFor(300);
        assertEquals("Maria", info.text_fname.getText().toString());

        // a new photo from the gallery, cropped square
        File picked = new File(context.getExternalCacheDir(), "IMG_0003.jpg");
        writePicture(picked, 120, 80);
        tapPhotoItem(info, R.id.choose_photo);
        // the gallery answers with the picture's address in the phone's media store
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PhoneMediaProvider.addImage(picked)));
        cropSquareAndSave(info);
        await("the name on the server", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA") != null
                        && server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA").contains("Maria");
            }
        });
        await("the photo on the account service", new Condition() {
            @Override
            public boolean met() {
                byte[] held = account.getPhoto(OWN_NUMBER);
                Bitmap sent = held != null ? BitmapFactory.decodeByteArray(held, 0, held.length) : null;
                return sent != null && sent.getWidth() == sent.getHeight();
            }
        });
        assertEquals("Maria", Prefs.getString2("FNAME", ""));
        assertEquals("Maria", Common.getInstance().getMyInfo().getmFname());

        // the waits that my info started end without touching its views, which are gone
        assertFalse(info.isAdded());
        idleFor(16000);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void myInfoShowsTheNameTheServerHoldsAndASaveIsTaken() {
        // sign-up left the name with the server, none on this phone
        server.getAccount(OWN_NUMBER).settings.put("SET_MANDATORY_DATA",
                "{\"firstName\":\"Ana\",\"lastName\":\"Cruz\",\"email\":\"ana@example.com\"}");
        tapMoreItem(0);
        final MyInfoFragment info = more().myInfoFragment;
        await("the server's name shown", new Condition() {
            @Override
            public boolean met() {
                handOnToTheMainScreen();
                return info.text_fname.isShown() && "Ana".equals(info.text_fname.getText().toString());
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        info.tapFName.performClick();
        idleFor(300);
        MyInfoEdit.getInstance().inputField.setText("Maria");
        MyInfoEdit.getInstance().saveButton.performClick();
        idleFor(300);
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // neither time-out shows, the name is at the server and SIP is still registered
        for (long end = SystemClock.uptimeMillis() + 16000; SystemClock.uptimeMillis() < end; ) {
            idleFor(100);
            handOnToTheMainScreen();
            assertNull(shownText(activity.getWindow().getDecorView(), "Info save failed"));
            assertNull(shownText(activity.getWindow().getDecorView(), "Update request timed out"));
        }
        assertTrue(server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA").contains("Maria"));
        assertEquals(SipManagerState.READY, HalfPriceService.getSipState());
    }

    @Test
    public void myInfoPhotoTakenWithTheCameraReachesTheAccountService() {
        signedUpAsAna();
        tapMoreItem(0);
        MyInfoFragment info = more().myInfoFragment;
        tapPhotoItem(info, R.id.take_photo);
        assertTrue(PhoneCamera.answer(activity, 160, 120));
        idleFor(300);
        cropSquareAndSave(info);
        await("the photo on the account service", new Condition() {
            @Override
            public boolean met() {
                byte[] held = account.getPhoto(OWN_NUMBER);
                Bitmap sent = held != null ? BitmapFactory.decodeByteArray(held, 0, held.length) : null;
                return sent != null && sent.getWidth() == sent.getHeight();
            }
        });
    }

    /** The photo row of my info: its menu, and the item of that id tapped. */
    private void tapPhotoItem(MyInfoFragment info, int id) {
        info.profilePic.performClick();
        idleFor(300);
        GridView sheet = (GridView) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class::isInstance);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (sheet.getAdapter().getItem(i) instanceof MenuItem
                    && ((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == id) {
                sheet.performItemClick(null, i, i);
            }
        }
    }

    /** The crop screen that my info opens, done as it offers (square), then my info's save. */
    private void cropSquareAndSave(MyInfoFragment info) {
        ShadowActivity.IntentForResult cropping = shadowOf(activity).getNextStartedActivityForResult();
        final ActivityController<CropImageActivity> cropper = screen(Robolectric.buildActivity(CropImageActivity.class, cropping.intent)).setup();
        idleFor(500);
        cropper.get().findViewById(R.id.btn_done).performClick();
        await("the picture cropped", new Condition() {
            @Override
            public boolean met() {
                return cropper.get().isFinishing();
            }
        });
        shadowOf(activity).receiveResult(cropping.intent, shadowOf(cropper.get()).getResultCode(),
                shadowOf(cropper.get()).getResultIntent());
        idleFor(300);
        Bitmap shown = ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap();
        assertEquals(shown.getHeight(), shown.getWidth());

        // the save of the toolbar, which leaves my info
        MenuItem save = activity.toolbar.getMenu().findItem(R.id.action_save);
        assertTrue(save.isVisible());
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
