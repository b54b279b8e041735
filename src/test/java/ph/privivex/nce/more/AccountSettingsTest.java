/*
 * Drives the More page's account settings through taps in a Robolectric-run activity. It checks
 * the values the app sends to the test server, read back by setting keys such as SET_OUT_CALL_AB
 * or SET_MANDATORY_DATA, and the local state left in the country-exceptions and blocked-people
 * tables, Prefs and the Common singleton. Most tests open a More item by index with tapMoreItem,
 * tap views found by id, poll the server with await, and then assert locally. Several tests
 * restart the app to prove a saved value is read back on the next start. The my-info tests also
 * write JPEG files, answer gallery, camera and crop results by hand, and check the square photo
 * that reaches the account service.
 */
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneCamera;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;

/**
 * The account settings of the More page, each stored on the SIP server stand-in as the app sends
 * it: abroad rules, call forwarding, blocking and my info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountSettingsTest extends MoreTestBase {

    /**
     * A second number to block beside OTHER_NUMBER. rowOf matches rows on everything after a
     * number's first two digits, which for this one is 9170000003.
     */
    private static final String THIRD_NUMBER = "639170000003";

    /**
     * Picks the second first-call option of the abroad rule, confirms it, and waits until
     * SET_OUT_CALL_AB on the server contains Opt1=2. It then restarts and reopens the same screen,
     * so the checked radio button must come from what was saved.
     */
    @Test
    public void abroadRuleIsSentAndReadBackAfterARestart() throws Exception {
        openAbroadSettings();
        scrollToAndTap(activity.findViewById(R.id.callFirstOption2));
        UserTap.tap(activity.findViewById(R.id.check_button));
        await("abroad rule sent", new Condition() {
            @Override
            public boolean met() {
                // getSetting is called twice; the null test must come first so that contains is
                // never called on a missing value.
                return server.getSetting(OWN_NUMBER, "SET_OUT_CALL_AB") != null
                        && server.getSetting(OWN_NUMBER, "SET_OUT_CALL_AB").contains("Opt1=2");
            }
        });

        restartApp();
        openAbroadSettings();
        assertTrue(((RadioButton) activity.findViewById(R.id.callFirstOption2)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.callFirstOption1)).isChecked());
    }

    /**
     * Turning on call diverting on the abroad screen must disable the third last-option of the
     * exception-calls group. The switch is asserted checked first, so a tap that failed to toggle
     * it fails there rather than on the enabled check.
     */
    @Test
    public void forwardingTurnedOnAbroadBarsTheExceptionCallsLastOptionThree() {
        openAbroadSettings();
        scrollToAndTap(activity.findViewById(R.id.divert_calls_switch));
        assertTrue(((CompoundButton) activity.findViewById(R.id.divert_calls_switch)).isChecked());
        assertFalse(activity.findViewById(R.id.exceptionCallLastOption3).isEnabled());
    }

    /** More, "Minimize my bill", "When I'm abroad", its settings. */
    private void openAbroadSettings() {
        // Opens More item 4, then the abroad layout and its option layout. Each tap is followed by
        // a 300 ms idle so the screen it opens is in place before the next lookup by id.
        tapMoreItem(4);
        scrollToAndTap(activity.findViewById(R.id.abroadLayout));
        idleFor(300);
        scrollToAndTap(activity.findViewById(R.id.abroadOptionLayout));
        idleFor(300);
    }

    /**
     * Adds Albania as a country exception through the number picker, then checks the sent
     * SET_OUT_MMS_AB_EX value and the single local row. It then removes the country through the
     * toolbar's delete dialog and checks that SET_IN_CALL_AB_EX names AL and the table is empty
     * again.
     */
    @Test
    public void countryExceptionIsAddedAndRemoved() {
        tapMoreItem(4);
        scrollToAndTap(activity.findViewById(R.id.abroadLayout));
        idleFor(300);
        // the countries of the abroad screen, then its country button
        View countries = activity.findViewById(R.id.countryOptionLayout);
        scrollToAndTap(countries);
        idleFor(300);
        // The add button is looked up inside countriesToBeEnabled because countryOptionLayout is
        // also the id of the row tapped just before; a lookup from the activity could return that
        // other view.
        View add = activity.findViewById(R.id.countriesToBeEnabled).findViewById(R.id.countryOptionLayout);
        scrollToAndTap(add);
        idleFor(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Albania
        ((NumberPickerView) picker.findViewById(R.id.picker)).setValue(1);
        // Done sends the picked country, and the await then looks for the quoted ISO code "AL" in
        // the sent exceptions JSON.
        UserTap.tap(picker.findViewById(R.id.dialog_done_button));
        await("the exception sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_OUT_MMS_AB_EX");
                return sent != null && sent.contains("\"AL\"");
            }
        });
        // exceptionsHere counts every row of CountryExceptionsTable, so the expected 1 holds only
        // if the table started with no rows.
        assertEquals(1, exceptionsHere());

        // the toolbar's remove item, the country ticked, confirmed
        tapToolbarItem(activity.toolbar, 2131297550);
        // The delete dialog is found by its fragment tag, deleteCountry. getView is called on it
        // at once, so the toolbar tap must already have shown the fragment.
        DialogFragment remove = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deleteCountry");
        ListView rows = (ListView) remove.getView().findViewById(R.id.list);
        UserTap.tapRow(rows, 0);
        Toolbar bar = (Toolbar) remove.getView().findViewById(R.id.toolbar);
        // The confirm item is asserted enabled before it is tapped, so the test fails here if
        // ticking the row did not enable it.
        assertTrue(bar.getMenu().findItem(R.id.confirm).isEnabled());
        tapToolbarItem(bar, R.id.confirm);
        await("the removal sent", new Condition() {
            @Override
            public boolean met() {
                // The removal is checked on SET_IN_CALL_AB_EX, a different key from the one the
                // add was checked on, with AL as its countries value.
                String sent = server.getSetting(OWN_NUMBER, "SET_IN_CALL_AB_EX");
                return sent != null && sent.contains("\"countries\":\"AL\"");
            }
        });
        assertEquals(0, exceptionsHere());
    }

    /**
     * Seeds Albania directly into the table, opens the abroad countries, long-presses the first
     * row of the list and accepts the alert. The server's SET_OUT_MMS_AB_EX must then carry
     * countryIso AL with removed true, and the local table must be empty.
     */
    @Test
    public void countryExceptionIsRemovedByALongPressOnItsRow() {
        // One array is passed for all six rule arguments; the test only checks that the row is
        // removed, not what its rules are.
        int[] rule = new int[]{1, 0, 0};
        CountryExceptionsTable.insert("Albania", "AL", 355, rule, rule, rule, rule, rule, rule);
        tapMoreItem(4);
        scrollToAndTap(activity.findViewById(R.id.abroadLayout));
        idleFor(300);
        scrollToAndTap(activity.findViewById(R.id.countryOptionLayout));
        idleFor(300);
        // the country's row in the countries of the abroad screen, held, the removal confirmed
        View row = ((ViewGroup) activity.findViewById(R.id.countriesToBeEnabled).findViewById(R.id.listView)).getChildAt(0);
        UserTap.longPress(row);
        idleFor(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        UserTap.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        await("the removal sent", new Condition() {
            @Override
            public boolean met() {
                String sent = server.getSetting(OWN_NUMBER, "SET_OUT_MMS_AB_EX");
                return sent != null && sent.contains("\"countryIso\":\"AL\"") && sent.contains("\"removed\":true");
            }
        });
        assertEquals(0, exceptionsHere());
    }

    /**
     * Returns the number of rows in CountryExceptionsTable. The finally block closes the cursor
     * even when getCount throws.
     */
    private static int exceptionsHere() {
        Cursor cursor = CountryExceptionsTable.getAll();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Picks a home-rule option on the minimize start screen, confirms it with the check button,
     * and waits for Opt1=2 in SET_OUT_CALL_HC. After a restart, the same radio button must be
     * checked.
     */
    @Test
    public void homeRulesAreSavedFromTheSummaryAndShownOnTheNextStart() throws Exception {
        tapMoreItem(4);
        scrollToAndTap(activity.findViewById(R.id.layout_minimize_start));
        idleFor(300);
        // The radio button is found by a raw numeric id that is used again after the restart, so
        // both lookups must resolve to the same view.
        scrollToAndTap(activity.findViewById(2131297814));
        UserTap.tap(activity.findViewById(R.id.check_button));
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
        scrollToAndTap(activity.findViewById(R.id.layout_minimize_start));
        idleFor(300);
        assertTrue(((RadioButton) activity.findViewById(2131297814)).isChecked());
    }

    /**
     * Sets a forwarding number and waits until SET_CALL_FORWARDING equals it, then reopens the
     * page, clears the field and applies again. The server must then hold the empty string, not a
     * missing value, and Common must report forwarding off.
     */
    @Test
    public void forwardingNumberIsSetAndCleared() {
        tapMoreItem(8);
        // view serves only the first half. The second half looks the view up again through more()
        // after reopening, so it works on whichever view the page holds at that point.
        final CallForwardingView view = more().callForwardingView;
        scrollToAndTap(view.callForwardingBtn);
        // The divert button must start unchecked. The number is set directly on the field rather
        // than typed key by key.
        assertFalse(view.callDivertBtn.isChecked());
        view.divertEdTxt.setText("639170000009");
        scrollToAndTap(view.getView().findViewById(R.id.apply_btn));
        await("forwarding set", new Condition() {
            @Override
            public boolean met() {
                return "639170000009".equals(server.getSetting(OWN_NUMBER, "SET_CALL_FORWARDING"));
            }
        });

        tapMoreItem(8);
        scrollToAndTap(more().callForwardingView.callForwardingBtn);
        more().callForwardingView.divertEdTxt.setText("");
        scrollToAndTap(more().callForwardingView.getView().findViewById(R.id.apply_btn));
        await("forwarding cleared", new Condition() {
            @Override
            public boolean met() {
                // "".equals is used so that a null setting, meaning nothing was sent, does not
                // count as cleared.
                return "".equals(server.getSetting(OWN_NUMBER, "SET_CALL_FORWARDING"));
            }
        });
        assertFalse(Common.getInstance().isCallForwardingEnabled());
    }

    /**
     * Seeds Albania with a rule that bars forwarding, reports roaming in Albania through the
     * telephony shadow, and then opens call forwarding. The app must show a barring alert whose
     * positive button opens Albania's abroad-settings edit screen.
     */
    @Test
    public void forwardingBarredByAnExceptionCountryOpensItsAbroadSettings() {
        int[] rule = new int[]{1, 0, 0};
        // Albania's own rule bars forwarding incoming calls
        CountryExceptionsTable.insert("Albania", "AL", 355, rule, rule, new int[]{3, 0, 0}, rule, rule, rule);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // The country ISO is set in lower case, the form TelephonyManager reports. A
        // CONNECTIVITY_ACTION broadcast is then sent and idled for before the page is opened.
        shadowOf(telephony).setNetworkCountryIso("al");
        shadowOf(telephony).setIsNetworkRoaming(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(300);

        tapMoreItem(8);
        scrollToAndTap(more().callForwardingView.callForwardingBtn);
        idleFor(300);
        AlertDialog barred = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(barred.isShowing());
        UserTap.tap(barred.getButton(DialogInterface.BUTTON_POSITIVE));
        idleFor(300);
        // the abroad settings of Albania
        View settings = activity.findViewById(R.id.settingsLayout);
        assertTrue(settings.isShown());
        TextView title = (TextView) more().minimizeManager.rootView.findViewById(R.id.title);
        // The expected title is the exceptions-edit format string filled in with Albania, so a
        // screen for another country, or the unformatted string, fails the comparison.
        assertEquals(String.format(context.getString(R.string.ph_privivex_nce_my_account_when_im_abroad_title_exceptions_edit),
                "Albania"), title.getText().toString());
    }

    /**
     * Blocks OTHER_NUMBER through the add page, finds its row, scrolls it into view with
     * setSelection and calls the fragment's onItemLongClick directly on that child. Accepting the
     * alert must unblock the number on the server and remove it from StopThisPersonTable.
     */
    @Test
    public void contactIsBlockedAndUnblocked() {
        tapMoreItem(7);
        // the add item of the page's toolbar; back from the add page is the list again
        tapAddItem();
        // Going back from the empty add page is checked first, so the list fragment is known to
        // return before blockThroughAdd opens the add page again.
        activity.onBackPressed();
        idleFor(300);
        assertTrue(more().stopThisPersonFragment.isVisible());
        blockThroughAdd("Ben Reyes", OTHER_NUMBER);
        assertTrue(blockedHere());

        tapMoreItem(7);
        ListView list = stopList();
        int row = rowOf(list, OTHER_NUMBER);
        list.setSelection(row);
        idleFor(150);
        // The child index is the adapter row minus the first visible position, because a
        // ListView's children are only its laid-out rows; for example, row 5 with first visible 3
        // is child 2.
        View held = list.getChildAt(row - list.getFirstVisiblePosition());
        // The row is asserted reachable before the long-click is called directly, so a hidden or
        // covered row still fails the test.
        UserTap.assertReachable(held);
        more().stopThisPersonFragment.onItemLongClick(list, held, row, row);
        idleFor(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        UserTap.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        await("unblocked on the server", new Condition() {
            @Override
            public boolean met() {
                return !server.isBlocked(OWN_NUMBER, OTHER_NUMBER);
            }
        });
        assertFalse(blockedHere());
    }

    /**
     * Tapping a blocked person's row must open the add fragment as an existing entry: isNewEntry
     * is false and the number field ends with everything after the number's first two digits, so a
     * different prefix can be shown.
     */
    @Test
    public void aBlockedPersonsRowOpensTheEntry() {
        tapMoreItem(7);
        blockThroughAdd("Ben Reyes", OTHER_NUMBER);
        tapMoreItem(7);
        ListView list = stopList();
        UserTap.tapRow(list, rowOf(list, OTHER_NUMBER));
        idleFor(300);
        AddStopPersonFragment entry = more().addStopPersonFragment;
        assertTrue(entry.isVisible());
        assertFalse(entry.isNewEntry);
        assertTrue(entry.numberField.getText().toString().endsWith(OTHER_NUMBER.substring(2)));
    }

    /**
     * Blocks two people, removes both at once through the toolbar's delete dialog, and checks that
     * both are gone from the server and the list. The toolbar's contacts item then opens
     * TransferRecipientDialog, and tapping OTHER_NUMBER's row there must block it again.
     */
    @Test
    public void blockedPeopleAreRemovedThroughTheToolbarAndTheContactsItemOpensTheContacts() {
        tapMoreItem(7);
        blockThroughAdd("Ben Reyes", OTHER_NUMBER);
        tapMoreItem(7);
        blockThroughAdd("Cora Diaz", THIRD_NUMBER);
        tapMoreItem(7);
        // the toolbar's delete item, both rows ticked, confirmed
        tapToolbarItem(activity.toolbarManager.toolbar, 2131297521);
        // The delete dialog is found by the tag deletePerson, and its first two rows are ticked.
        DialogFragment remove = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deletePerson");
        ListView rows = (ListView) remove.getView().findViewById(R.id.delete_stop_this_person_listview);
        UserTap.tapRow(rows, 0);
        UserTap.tapRow(rows, 1);
        tapToolbarItem((Toolbar) remove.getView().findViewById(R.id.toolbar_custom), R.id.toolbar_custom_confirm);
        // Both numbers are tested in one condition, so a confirm that sends only one removal keeps
        // the await waiting.
        await("unblocked on the server", () -> !server.isBlocked(OWN_NUMBER, OTHER_NUMBER)
                && !server.isBlocked(OWN_NUMBER, THIRD_NUMBER));
        // rowOf returns -1 when no row's text contains the number, so -1 means the row has left
        // the list.
        assertEquals(-1, rowOf(stopList(), OTHER_NUMBER));
        assertEquals(-1, rowOf(stopList(), THIRD_NUMBER));

        // the toolbar's contacts item opens the contacts to block from, Ben among them again
        tapToolbarItem(activity.toolbarManager.toolbar, 2131297508);
        TransferRecipientDialog contacts = TransferRecipientDialog.getInstance();
        // The list must be reachable and non-empty before a row is looked up; on an empty adapter
        // rowOf gives -1, and tapRow would get that index.
        await("the contacts listed", () -> UserTap.reachable(contacts.getListView())
                && contacts.getListView().getAdapter().getCount() > 0);
        // getWrappedList gives the inner ListView, whose rows are both searched and tapped.
        ListView people = contacts.getListView().getWrappedList();
        UserTap.tapRow(people, rowOf(people, OTHER_NUMBER));
        await("blocked again on the server", () -> server.isBlocked(OWN_NUMBER, OTHER_NUMBER));
    }

    /**
     * Opens the add page from the list's toolbar, fills in the name and number, and saves through
     * the activity toolbar's save item. It then waits until the server reports the number blocked.
     * Callers reopen item 7 afterwards before touching the list.
     */
    private void blockThroughAdd(String name, String number) {
        tapAddItem();
        AddStopPersonFragment add = more().addStopPersonFragment;
        assertTrue(add.isVisible());
        add.nameField.setText(name);
        add.numberField.setText(number);
        tapToolbarItem(activity.toolbar, R.id.action_save);
        await("blocked on the server", () -> server.isBlocked(OWN_NUMBER, number));
    }

    private ListView stopList() {
        // Requires stopThisPersonFragment to have a view, so item 7 must have been opened first.
        return (ListView) more().stopThisPersonFragment.getView().findViewById(R.id.listview);
    }

    /** The page's row of the number, or -1. */
    private static int rowOf(ListView list, String number) {
        // The loop never stops early, so the last match is kept, not the first. Each item is
        // matched through String.valueOf against the number without its first two characters;
        // 639170000003 therefore matches any row text containing 9170000003.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(number.substring(2))) {
                row = i;
            }
        }
        return row;
    }

    private void tapAddItem() {
        // The add item is tapped by raw id on the toolbar manager's toolbar, while save is tapped
        // on activity.toolbar.
        tapToolbarItem(activity.toolbarManager.toolbar, 2131297505);
    }

    /**
     * True when StopThisPersonTable has at least one row for OTHER_NUMBER. A null cursor counts as
     * not blocked and is not closed.
     */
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

    /**
     * Starts from a sign-up name and a 40 px wide temp photo and checks that both are shown. It
     * then edits the first name, picks a 120 by 80 gallery picture, crops it square and saves.
     * Afterwards the server must hold Maria in SET_MANDATORY_DATA, the account service must hold a
     * square photo, and Prefs and Common must hold the new name.
     */
    @Test
    public void myInfoSavesANewNameAndPhotoThatTheServersHold() throws Exception {
        // as sign-up left them: the name given and the photo picked
        signedUpAsAna();
        // The temp file's folder may not exist yet, so mkdirs runs before writePicture opens a
        // stream into it.
        File photo = NCEFileUtility.getTempFile();
        photo.getParentFile().mkdirs();
        writePicture(photo, 40, 30);

        tapMoreItem(0);
        final MyInfoFragment info = more().myInfoFragment;
        assertEquals("Ana", info.text_fname.getText().toString());
        assertEquals("Cruz", info.text_lname.getText().toString());
        // and the server's answer, which ends my info's Loading dialog
        await("the photo shown", new Condition() {
            @Override
            public boolean met() {
                // handOnToTheMainScreen is called on every check of the condition, not just once
                // before the await.
                handOnToTheMainScreen();
                // The width of 40 tells the sign-up photo apart from any other drawable the view
                // may hold.
                return !ShadowDialog.getLatestDialog().isShowing() && info.profilePic.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap().getWidth() == 40;
            }
        });

        // the first name row opens its edit dialog
        scrollToAndTap(info.tapFName);
        idleFor(300);
        // MyInfoEdit is reached through its static getInstance after the tap. Its dialog must be
        // showing before the text is set.
        MyInfoEdit edit = MyInfoEdit.getInstance();
        assertTrue(edit.getDialog().isShowing());
        edit.inputField.setText("Maria");
        UserTap.tap(edit.saveButton);
        idleFor(300);
        assertEquals("Maria", info.text_fname.getText().toString());

        // a new photo from the gallery, cropped square
        File picked = new File(context.getExternalCacheDir(), "IMG_0003.jpg");
        // The picked picture is 120 by 80, not square, so the square check after cropping shows
        // that the crop took effect.
        writePicture(picked, 120, 80);
        tapPhotoItem(info, R.id.choose_photo);
        // the gallery answers with the picture's address in the phone's media store
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result's data is the content address that PhoneMediaProvider.addImage gives the
        // file. The started request's intent is passed back so Robolectric can match the result to
        // that request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PhoneMediaProvider.addImage(picked)));
        cropSquareAndSave(info);
        await("the name on the server", new Condition() {
            @Override
            public boolean met() {
                return server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA") != null
                        && server.getSetting(OWN_NUMBER, "SET_MANDATORY_DATA").contains("Maria");
            }
        });
        // The photo is checked on the account service rather than the settings server, by decoding
        // the stored bytes. A null or undecodable array keeps the wait going.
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
        // The 16000 ms idle is the same span the next test watches for time-out messages, so those
        // waits run out inside this test.
        idleFor(16000);
    }

    /**
     * With only the server holding the name, opening my info must show the name from
     * SET_MANDATORY_DATA and close the loading dialog. After the name is edited to Maria and
     * saved, 16 s of checks must show neither failure text, the server must hold Maria and SIP
     * must still be READY.
     */
    @Test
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

        scrollToAndTap(info.tapFName);
        idleFor(300);
        MyInfoEdit.getInstance().inputField.setText("Maria");
        UserTap.tap(MyInfoEdit.getInstance().saveButton);
        idleFor(300);
        tapToolbarItem(activity.toolbar, R.id.action_save);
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

    /**
     * Opens my info twice and checks that the EXPIRATION pref is unchanged afterwards and is shown
     * reformatted, with the month as a short name.
     */
    @Test
    public void myInfoOpenedTwiceKeepsTheStoredExpiry() {
        server.getAccount(OWN_NUMBER).settings.put("SET_MANDATORY_DATA",
                "{\"firstName\":\"Ana\",\"lastName\":\"Cruz\",\"email\":\"ana@example.com\"}");
        // the expiry the minimize answer left (MinimizeMyPhoneBillManager.saveProfile)
        Prefs.putString2("EXPIRATION", "31/12/2026");
        for (int open = 0; open < 2; open++) {
            // Clearing FNAME before each open makes the await wait for that open's answer; without
            // it, the second pass would succeed on the first pass's value.
            Prefs.putString2("FNAME", "");
            tapMoreItem(0);
            await("my info answered", () -> {
                handOnToTheMainScreen();
                return "Ana".equals(Prefs.getString2("FNAME", "")) && !ShadowDialog.getLatestDialog().isShowing();
            });
        }
        assertEquals("31/12/2026", Prefs.getString2("EXPIRATION", ""));
        assertEquals("31 Dec 2026", more().myInfoFragment.text_expiration.getText().toString());
    }

    /**
     * An empty SET_MANDATORY_DATA on the server must bring up the error_save_info text somewhere
     * under the decor view.
     */
    @Test
    public void myInfoAnsweredWithNoDataShowsTheError() {
        server.getAccount(OWN_NUMBER).settings.put("SET_MANDATORY_DATA", "");
        tapMoreItem(0);
        await("the error shown", () -> {
            handOnToTheMainScreen();
            return shownText(activity.getWindow().getDecorView(), context.getString(R.string.error_save_info)) != null;
        });
    }

    /**
     * Takes a 480 by 480 camera picture, crops and saves it, and checks that the account service
     * holds a square image. After a restart the menu header must show a 384 px photo and the full
     * name, with rows 1 and 2 reachable below it, and my info's Cancel must return to the menu.
     */
    @Test
    public void myInfoPhotoTakenWithTheCameraReachesTheAccountService() throws Exception {
        signedUpAsAna();
        tapMoreItem(0);
        MyInfoFragment info = more().myInfoFragment;
        await("my info answered", () -> {
            handOnToTheMainScreen();
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        tapPhotoItem(info, R.id.take_photo);
        // cropped to 384 px
        assertTrue(PhoneCamera.answer(activity, 480, 480));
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

        // a later start: the menu's header with the photo, the name, and the rows under it
        restartApp();
        RecyclerView list = (RecyclerView) moreMenu().getView().findViewById(R.id.more_list);
        // Adapter position 0 is the header. findViewHolderForAdapterPosition returns null for a
        // position that is not laid out, which would throw here.
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        ImageView photo = (ImageView) header.findViewById(R.id.profilePic);
        await("the photo in the menu's header", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 384);
        assertEquals("Ana Cruz", ((TextView) header.findViewById(R.id.myInfoName)).getText().toString());
        // Rows 1 and 2 must be laid out, and reachable, below the header.
        for (int row = 1; row <= 2; row++) {
            assertNotNull("row " + row, list.findViewHolderForAdapterPosition(row));
            UserTap.assertReachable(list.findViewHolderForAdapterPosition(row).itemView);
        }
        // my info's Cancel goes back to the menu
        tapMoreItem(0);
        View cancel = more().myInfoFragment.getView().findViewById(R.id.cancelButton);
        // scrolled to, once a message over the foot of the page and my info's Loading dialog have gone
        await("Cancel", () -> {
            handOnToTheMainScreen();
            // requestRectangleOnScreen is asked again on every poll with immediate set, so the
            // scroll is retried until reachable returns true.
            cancel.requestRectangleOnScreen(new Rect(0, 0, cancel.getWidth(), cancel.getHeight()), true);
            return UserTap.reachable(cancel);
        });
        UserTap.tap(cancel);
        idleFor(300);
        // The manager's state must read 1, and the More view must be reachable again.
        assertEquals(1, more().state);
        assertTrue(UserTap.reachable(MoreManager.getMoreView().getView()));
    }

    /**
     * With native graphics, a picked file that holds plain text and a saved 40 px wide photo, my
     * info must show the saved photo. Cancelling the gallery then reloads the photo while the
     * activity is paused, stopped and destroyed, and the test passes if nothing fails during that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myInfoShowsTheSavedPhotoWhenThePickedOneCannotBeRead() throws Exception {
        signedUpAsAna();
        // a picked photo that is no picture, and the photo saved before it
        File picked = NCEFileUtility.getTempFile();
        picked.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picked);
        out.write("not a picture".getBytes());
        out.close();
        writePicture(NCEFileUtility.getProfilePhotoFile(), 40, 30);
        // native decoding first set up on this thread: set up on the loader's, it aborts the JVM
        BitmapFactory.decodeFile(picked.getPath());

        tapMoreItem(0);
        final MyInfoFragment info = more().myInfoFragment;
        await("the saved photo shown", () -> {
            handOnToTheMainScreen();
            return info.profilePic.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap().getWidth() == 40;
        });

        // the gallery left without a pick loads the photo again, and the screen ends meanwhile
        tapPhotoItem(info, R.id.choose_photo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A real sleep, not an idle, gives the loader's thread time to start the reload before the
        // activity is torn down.
        Thread.sleep(1000);
        activityController.pause().stop().destroy();
        idleFor(300);
    }

    /** The photo row of my info: its menu, and the item of that id tapped. */
    private void tapPhotoItem(MyInfoFragment info, int id) {
        // Tapping the photo opens a dialog whose first GridView holds menu items. Every adapter
        // item whose item id matches is asserted reachable and clicked by position.
        scrollToAndTap(info.profilePic);
        idleFor(300);
        GridView sheet = (GridView) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class::isInstance);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (sheet.getAdapter().getItem(i) instanceof MenuItem
                    && ((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == id) {
                // getChildAt(i) takes child index and adapter position as the same, so every item
                // up to i must be laid out.
                UserTap.assertReachable(sheet.getChildAt(i));
                sheet.performItemClick(sheet.getChildAt(i), i, i);
            }
        }
    }

    /** The crop screen that my info opens, done as it offers (square), then my info's save. */
    private void cropSquareAndSave(MyInfoFragment info) {
        // The crop intent is the next activity my info started for a result. CropImageActivity is
        // built with that intent and set up as its own screen.
        ShadowActivity.IntentForResult cropping = shadowOf(activity).getNextStartedActivityForResult();
        final ActivityController<CropImageActivity> cropper = screen(Robolectric.buildActivity(CropImageActivity.class, cropping.intent)).setup();
        idleFor(500);
        UserTap.tap(cropper.get().findViewById(R.id.btn_done));
        await("the picture cropped", new Condition() {
            @Override
            public boolean met() {
                // Once isFinishing is true, the crop screen has called finish; its result code and
                // intent are then handed back to the main activity by hand.
                return cropper.get().isFinishing();
            }
        });
        shadowOf(activity).receiveResult(cropping.intent, shadowOf(cropper.get()).getResultCode(),
                shadowOf(cropper.get()).getResultIntent());
        idleFor(300);
        Bitmap shown = ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap();
        // The shown bitmap must be square, and this check comes before the save tap.
        assertEquals(shown.getHeight(), shown.getWidth());

        // the save of the toolbar, which leaves my info
        tapToolbarItem(activity.toolbar, R.id.action_save);
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes a blank ARGB_8888 bitmap of the given size as a JPEG at quality 90. The caller
        // must create the parent folder first.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * After the photo is removed, the add-photo hint must be visible and must stay visible after
     * the activity is paused and resumed.
     */
    @Test
    public void myInfoKeepsTheAddPhotoHintOfARemovedPhotoWhenItResumes() throws Exception {
        signedUpAsAna();
        File photo = NCEFileUtility.getTempFile();
        photo.getParentFile().mkdirs();
        writePicture(photo, 40, 30);
        tapMoreItem(0);
        final MyInfoFragment info = more().myInfoFragment;
        await("the photo shown", () -> {
            handOnToTheMainScreen();
            return !ShadowDialog.getLatestDialog().isShowing() && info.profilePic.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) info.profilePic.getDrawable()).getBitmap().getWidth() == 40;
        });

        // the photo removed, then the screen left for a moment and back
        tapPhotoItem(info, R.id.remove_photo);
        idleFor(300);
        assertEquals(View.VISIBLE, info.text_add_photo.getVisibility());
        activityController.pause().resume();
        idleFor(300);
        assertEquals(View.VISIBLE, info.text_add_photo.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuShowsTheSavedPhotoWhenTheNewerOneCannotBeRead() throws Exception {
        signedUpAsAna();
        // a photo the upload left, its file, and a newer one that is no picture
        Common.getInstance().setAvatarPath("http://" + SettingsProvider.HOST + "/photos/" + OWN_NUMBER + ".jpg");
        File newer = NCEFileUtility.getTempImageFile();
        newer.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(newer);
        out.write("not a picture".getBytes());
        out.close();
        writePicture(NCEFileUtility.getProfileImageFile(), 40, 30);
        // native decoding first set up on this thread: set up on the loader's, it aborts the JVM
        BitmapFactory.decodeFile(newer.getPath());

        restartApp();
        RecyclerView list = (RecyclerView) moreMenu().getView().findViewById(R.id.more_list);
        // The image view is captured once, and its drawable is polled until it is the 40 px wide
        // bitmap.
        ImageView photo = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profilePic);
        await("the saved photo in the menu's header", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
    }
}
