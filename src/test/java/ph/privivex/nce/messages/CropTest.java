package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageButton;

import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.crop.CropActivity;
import ph.privivex.nce.crop.GalleryCropActivity;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.messages.stickers.stickers.page.MyStickerFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * A picture of one's own as a sticker: the crop screens (opened from the compose screen's
 * cool bar: its "my stickers" tab, "add sticker", then camera or gallery, each tapped where it
 * shows on a phone-sized screen) take a picture picked from the gallery or taken with the camera,
 * crop it square (the crop library's screen) and keep it among my stickers; from the sticker bar of
 * a conversation it is then sent as a picture (through the file-store stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CropTest {

    /** The compose screen's attach button and its cool bar's button; the cool bar's add-sticker item. */
    private static final int ATTACH = 2131296537;
    private static final int COOL_BAR = 2131296887;
    private static final int ADD_STICKER = 2131297504;

    private MessagesApp app;
    private File picture;
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp();
        app.fileStore();
        PhoneProviders.addSms("09175550101", "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
        picture = new File(app.app.getExternalCacheDir(), "IMG_0002.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff339966);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        app.stop();
    }

    /** The text the phone's SMS service was last given, in one part or several. */
    private static String sentText() {
        if (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null) {
            return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        }
        if (shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null) {
            return android.text.TextUtils.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        }
        return null;
    }

    /** The next screen asked for a result, whichever screen asked. */
    private static ShadowActivity.IntentForResult askedFor(Activity by) {
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        MessagesApp.await("a screen asked for", () -> (asked[0] = shadowOf(by).getNextStartedActivityForResult()) != null);
        return asked[0];
    }

    /**
     * On the compose screen: the attach button shows the cool bar, whose button opens the cool-bar
     * dialog; its "my stickers" tab, whose menu adds a sticker from the item picked in the sheet.
     */
    private void addStickerFromComposeCoolBar(int item) {
        app.messagesTab();
        UserTap.tap(app.main.composeButton);
        final MessageRecipientSelectionActivity compose = app.main.messagesManager.recipientSelection;
        MessagesApp.await("the compose screen", () -> compose.isAdded() && compose.getView() != null);
        // the screen takes taps a second after it opens
        MessagesApp.idle(1100);
        if (!compose.coolBarLayout.isShown()) {
            UserTap.tap(compose.getView().findViewById(ATTACH));
            MessagesApp.idle(300);
        }
        UserTap.tap(compose.getView().findViewById(COOL_BAR));
        final CoolBarDialog bar = app.main.coolBarDialog;
        MessagesApp.await("the cool bar", () -> bar.isAdded() && bar.getView() != null);
        MessagesApp.idle(300);
        View myStickers = bar.getView().findViewById(R.id.moreButton);
        MessagesApp.scrollIntoView(myStickers);
        UserTap.tap(myStickers);
        app.pickMenuItem(bar.toolbar, ADD_STICKER);
        MessagesApp.tapSheetItem(item);
        app.mainCovered();
    }

    /** The crop library's screen crops the picture square; the crop screen keeps it among my stickers. */
    private void cropSquare(CropActivity crop) {
        ShadowActivity.IntentForResult cropping = askedFor(crop);
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup();
        screens.add(cropper);
        MessagesApp.idle(500);
        UserTap.tap(cropper.get().findViewById(R.id.btn_done));
        MessagesApp.await("the picture cropped", () -> cropper.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        shadowOf(crop).callOnActivityResult(cropping.requestCode, Activity.RESULT_OK, shadowOf(cropper.get()).getResultIntent());
        assertTrue(crop.isFinishing());
        assertEquals(1, MyStickerTable.getStickerCount());
    }

    @Test
    public void aPictureTakenWithTheCameraIsCroppedAndKeptAmongMyStickers() throws Exception {
        app.start();
        addStickerFromComposeCoolBar(R.id.camera);
        CropActivity crop = app.openStarted(CropActivity.class);

        // the camera writes the picture where the app's FileProvider lets it
        ShadowActivity.IntentForResult capture = askedFor(crop);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        OutputStream out = app.app.getContentResolver().openOutputStream(output);
        Files.copy(picture.toPath(), out);
        out.close();
        shadowOf(crop).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);

        cropSquare(crop);
    }

    @Test
    public void aPickedPictureIsCroppedKeptAmongMyStickersAndSent() throws Exception {
        app.start();
        addStickerFromComposeCoolBar(R.id.gallery);
        GalleryCropActivity crop = app.openStarted(GalleryCropActivity.class);

        // the gallery gives the picture
        ShadowActivity.IntentForResult pick = askedFor(crop);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(crop).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        cropSquare(crop);
        app.mainUncovered();

        // the cool bar closed and back on the conversation list: sent from my stickers in a conversation
        UserTap.tap(MessagesApp.find(app.main.coolBarDialog.toolbar, ImageButton.class));
        app.main.onBackPressed();
        MessagesApp.await("the conversation list", () -> app.main.bottomBar.isShown());
        SMSDetailsView conversation = app.openConversation("first");
        final StickerDialog bar = MessagesApp.openStickerBar(conversation);
        int my = bar.pagerAdapter.getCount() - 1;
        MessagesApp.tapTab(bar, my);
        final MyStickerFragment mine = (MyStickerFragment) bar.pagerAdapter.getPageItem(my).fragment;
        MessagesApp.await("the cropped picture among my stickers", () -> mine.rvStickers.getAdapter() != null
                && mine.rvStickers.getAdapter().getItemCount() == 1);
        View sticker = MessagesApp.firstShown(mine.rvStickers);
        MessagesApp.idle(500);
        UserTap.tap(sticker.findViewById(R.id.image_view));

        MessagesApp.await("the picture sent", () -> sentText() != null);
        JSONObject sent = new JSONObject(sentText());
        assertTrue(sent.getString("url"), sent.getString("url").startsWith(SettingsProvider.DFS_URL + "/"));
    }
}
