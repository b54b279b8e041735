/*
 * Tests media messages through the app's own screens: the gallery chooser, the voice and video
 * recorders, the preview and the conversation. Each test sets up the phone and any file store or
 * SIP server before app.start(), because the app reads SettingsProvider.DFS_URL and the accounts
 * as they stand when it runs. What the app sends is read back from the shadow SmsManager as a JSON
 * body with path, caption, url and timer fields. Video playback is observed as the ACTION_VIEW
 * activity the main screen starts for a result, and failures are observed through the message
 * database or the texts the main window shows.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.obladex.mediachooser.activity.HomeScreenMediaChooser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

/**
 * Media messages: a picture picked from the phone's gallery (media store stand-in) in a
 * conversation is previewed, uploaded to the file store (stand-in), sent as a media message
 * carrying its address and its timer and shown in the conversation; a tap on it shows it full screen. A voice
 * message held on the recorder's mic (the phone's microphone) goes the same way, and so does a
 * video recorded with the video recorder, opened from the conversation on a phone with a back and
 * a front camera, which a tap then plays; a video from another member is fetched from the file
 * store and played; a tap on a video whose media expired, or on one only in the file store while the
 * phone is offline, says so and plays or fetches nothing. A picture that cannot be uploaded is
 * marked failed. Every tap is on a control that shows on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MediaMessageTest {

    /**
     * The sender of the inbox SMS "first" that every test opens its conversation by.
     */
    private static final String NUMBER = "09175550101";
    /**
     * Another member's number: it is an account on the SIP server, and its conversation is stored
     * under "+" plus this number.
     */
    private static final String BEN = "639170000002";

    private MessagesApp app;
    private File picture;

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp();
        PhoneProviders.addSms(NUMBER, "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
        // The picture goes into a "Camera" folder under the app's DCIM files directory, which
        // pickPicture expects to find as the chooser's first folder.
        File camera = new File(app.app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        picture = new File(camera, "IMG_0001.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Listing the file in the phone's media provider is what makes the gallery chooser offer
        // it.
        PhoneMediaProvider.addImage(picture);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * A single-part send is checked first and a multipart send second; the parts of a multipart
     * send are joined back into one string. The result is null only if nothing was sent, because
     * the MessagesApp constructor clears both records.
     */
    private static String sentText() {
        if (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null) {
            return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        }
        if (shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null) {
            return android.text.TextUtils.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        }
        return null;
    }

    /** The grid of the chooser's first page, once it shows an item. */
    private static GridView grid(HomeScreenMediaChooser chooser) {
        // The idle lets the chooser attach its first fragment before getFragments().get(0) reads
        // it.
        MessagesApp.idle(200);
        Fragment page = chooser.getSupportFragmentManager().getFragments().get(0);
        final GridView grid = page.getView().findViewById(R.id.media_grid);
        MessagesApp.await("the chooser's items", () -> grid.getChildCount() > 0);
        return grid;
    }

    /** In the conversation: the gallery, its folder "Camera", the picture in it; then the preview. */
    private MMSPreviewFragment pickPicture(SMSDetailsView conversation) {
        // The gallery opens in two chooser screens, folders first and then the pictures in a
        // folder. Results go back innermost first, pictures to folders and then folders to the
        // main screen, because the folder screen finishes only after it receives the picture's
        // result, as the assert shows.
        MessagesApp.openCoolBar(conversation);
        UserTap.tap(conversation.gallery);
        HomeScreenMediaChooser folders = app.openStartedForResult(HomeScreenMediaChooser.class);
        MessagesApp.tapItem(grid(folders), 0);
        HomeScreenMediaChooser pictures = app.openStartedForResult(HomeScreenMediaChooser.class);
        MessagesApp.tapItem(grid(pictures), 0);
        assertTrue(pictures.isFinishing());
        app.deliverResult(folders, pictures);
        assertTrue(folders.isFinishing());
        app.deliverResult(app.main, folders);
        MessagesApp.await("the preview", () -> conversation.getMMSPreviewFragment() != null
                && conversation.getMMSPreviewFragment().isAdded());
        return conversation.getMMSPreviewFragment();

    }

    /** The preview's send button; the media details it asks to confirm first are confirmed. */
    private static void send(MMSPreviewFragment preview) {
        // The idle gives the confirmation dialog time to show, and it is confirmed only when it
        // does show.
        UserTap.tap(preview.btnSend);
        MessagesApp.idle(200);
        if (preview.confirmDialog != null && preview.confirmDialog.isShowing()) {
            UserTap.tap(preview.confirmDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        }
    }

    @Test
    public void aPictureFromTheGalleryIsSentAsMediaAndShownFullScreenWhenTapped() throws Exception {
        // The file store must be up before start() so the app reads a DFS_URL where something
        // answers.
        app.fileStore();
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");

        MMSPreviewFragment preview = pickPicture(conversation);
        preview.mmsComposeMessage.setText("look");
        send(preview);

        // Waiting on sentText() means waiting for the upload to finish, because the body carries
        // the file store's URL.
        MessagesApp.await("the media message sent", () -> sentText() != null);
        JSONObject sent = new JSONObject(sentText());
        assertEquals("look", sent.getString("caption"));
        String url = sent.getString("url");
        assertTrue(url, url.startsWith(SettingsProvider.DFS_URL + "/"));
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The whole stored file is read from the file store's URL in 4096-byte chunks until read
        // returns no more bytes.
        while ((n = in.read(buffer)) > 0) {
            held.write(buffer, 0, n);
        }
        in.close();
        // the picture as sent (a compressed copy of it): a JPEG
        byte[] stored = held.toByteArray();
        // A JPEG begins with the bytes 0xFF 0xD8; they are masked with 0xff because Java bytes are
        // signed.
        assertTrue(stored.length > 2 && (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8);

        // A one-element array lets the lambda hand its find back out; if several image rows show,
        // the last one wins.
        final ThreadRecyclerAdapter.VHImage[] bubble = new ThreadRecyclerAdapter.VHImage[1];
        MessagesApp.await("the picture in the conversation", () -> {
            for (View row : MessagesApp.rows(conversation.smsThreadDetailsListView)) {
                if (conversation.smsThreadDetailsListView.getChildViewHolder(row) instanceof ThreadRecyclerAdapter.VHImage) {
                    bubble[0] = (ThreadRecyclerAdapter.VHImage) conversation.smsThreadDetailsListView.getChildViewHolder(row);
                }
            }
            return bubble[0] != null;
        });
        UserTap.tap(bubble[0].itemView);
        FullScreenViewActivity viewer = app.openStarted(FullScreenViewActivity.class);
        ViewPager pages = viewer.mViewPager;
        assertEquals(1, pages.getAdapter().getCount());
        String shown = viewer.filePaths.get(pages.getCurrentItem());
        // The viewer must show the same local path the message carried, and that file must still
        // exist on the phone.
        assertEquals(sent.getString("path"), shown);
        assertTrue(new File(shown).exists());
    }

    @Test
    public void aPictureSentWithATimerReachesTheRecipientWithThatTimer() throws Exception {
        app.fileStore();
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");

        MMSPreviewFragment preview = pickPicture(conversation);
        // The three-second timer button is expected to appear as the string "3" in the body's
        // timer field.
        UserTap.tap(preview.timer3);
        send(preview);

        MessagesApp.await("the media message sent", () -> sentText() != null);
        assertEquals("3", new JSONObject(sentText()).getString("timer"));
    }

    @Test
    public void aVoiceMessageIsRecordedAndSent() throws Exception {
        // the phone's microphone, at its pace (8000 16-bit samples a second), its AAC encoder (which
        // here keeps the samples as they come) and its sounds
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read waits as long as real audio would take to arrive. At 8000 samples of 2
            // bytes a second that is 16 bytes a millisecond, so a 2048-byte read sleeps 128 ms.
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i < offset + size; i++) {
                    // Fills the buffer with a square wave: by index mod 40, 20 bytes at 60 and
                    // then 20 at -60.
                    data[i] = (byte) (i % 40 < 20 ? 60 : -60);
                }
                return size;
            }
        });
        // The AAC encoder copies its input buffer straight to the output, with 2048-byte input and
        // output buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        // Every source gets the same media info, so the player can prepare the recording without
        // decoding it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app.fileStore();
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");

        MessagesApp.openCoolBar(conversation);
        UserTap.tap(conversation.micBtn);
        final MMSAudioDialog recorder = conversation.audioDialog;
        MessagesApp.await("the recorder", () -> recorder != null && recorder.isShowing2() && recorder.getView() != null);
        View mic = recorder.getView().findViewById(R.id.img_btn);
        // held down by a finger: it must show
        UserTap.assertReachable(mic);
        // The mic is held from event time 0 and released at 2500, after a 2500 ms idle, so the
        // recording lasts about two and a half seconds.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MessagesApp.await("recording", () -> MMSAudioDialog.recording);
        MessagesApp.idle(2500);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
        // hasRecording must be set before the send item is picked, or there would be nothing to
        // send.
        MessagesApp.await("the recording kept", () -> recorder.hasRecording);
        app.pickMenuItem((Toolbar) recorder.getView().findViewById(R.id.toolbar), R.id.action_this_conversation_send);

        MessagesApp.await("the voice message sent", () -> sentText() != null);
        JSONObject sent = new JSONObject(sentText());
        // A voice message is expected under Constants.audioDir as an .mp4 file, uploaded to the
        // file store like a picture.
        assertTrue(sent.getString("path"), sent.getString("path").startsWith(Constants.audioDir)
                && sent.getString("path").endsWith(".mp4"));
        assertTrue(sent.getString("url"), sent.getString("url").startsWith(SettingsProvider.DFS_URL + "/"));
    }

    @Test
    public void aVideoRecordedFromTheConversationIsSentAndPlaysWhenTapped() throws Exception {
        // the phone's back and front cameras
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            // Each camera is registered under an id equal to its facing constant, giving the
            // recorder a back camera and a front camera.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        app.fileStore();
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");

        MessagesApp.openCoolBar(conversation);
        UserTap.tap(conversation.camera);
        MessagesApp.tapSheetItem(R.id.capture_video_button);
        // The camera sheet's video item starts NCEVideoRecorder for a result, and its request code
        // is kept for deliverResult.
        final NCEVideoRecorder recorder = app.openStartedForResult(NCEVideoRecorder.class);
        UserTap.tap(recorder.findViewById(R.id.recordButton));
        MessagesApp.await("recording", () -> NCEVideoRecorder.recording);
        // the button takes taps again after a moment
        MessagesApp.idle(1600);
        UserTap.tap(recorder.findViewById(R.id.recordButton));
        MessagesApp.await("the recording stopped", () -> !NCEVideoRecorder.recording && recorder.isFinishing());
        // Once the recorder finishes, its result goes to the main screen, which opens the preview.
        app.deliverResult(app.main, recorder);
        MessagesApp.await("the preview", () -> conversation.getMMSPreviewFragment() != null
                && conversation.getMMSPreviewFragment().isAdded());
        // the preview's play button plays the recording before it is sent
        UserTap.tap(conversation.getMMSPreviewFragment().ivVideoPreview);
        // played() consumes the started activities up to and including the player, so the later
        // call to played() sees only the player that the tap on the row starts.
        assertTrue(played().getName().startsWith("VID_"));
        send(conversation.getMMSPreviewFragment());

        MessagesApp.await("the video message sent", () -> sentText() != null);
        JSONObject sent = new JSONObject(sentText());
        String url = sent.getString("url");
        assertTrue(url, url.startsWith(SettingsProvider.DFS_URL + "/"));
        InputStream in = new URL(url).openStream();
        byte[] stored = new byte[8];
        // The assert also requires that a single read returns all 8 header bytes.
        assertEquals(8, in.read(stored));
        in.close();
        // the recording as stored: an MP4 file
        assertEquals("ftyp", new String(stored, 4, 4, "US-ASCII"));
        // shown as a video, which a tap plays in the phone's video player: the recording on the phone
        UserTap.tap(videoRow(conversation));
        File played = played();
        assertTrue(played.getName(), played.getName().startsWith("VID_"));
        // Bytes 4 to 7 of an MP4 file read "ftyp", both in the stored copy and in the file the
        // player got.
        assertEquals("ftyp", new String(Files.readAllBytes(played.toPath()), 4, 4, "US-ASCII"));
    }

    @Test
    public void aVideoFromAnotherMemberIsFetchedAndPlayed() throws Exception {
        // The twelve bytes come back unchanged from the played file, which shows the player was
        // given the downloaded file.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // put returns the file id, which the message URL is built from.
        String fid = app.fileStore().put("VID_1.mp4", "video/mp4", video);
        app.sipServer();
        app.sipServer.addAccount(BEN, "515020000000002");
        SipTestUserAgent ben = app.standIn(new SipTestUserAgent(BEN, SettingsProvider.sipDomain, SettingsProvider.sipDomain,
                app.sipServer.getPort()));
        // A 3600-second registration must be answered 200 before Ben can send.
        assertEquals(200, ben.register(3600));
        // This conversation, last message "lunch?", is the one Ben's message lands in.
        PhoneProviders.addSms("+" + BEN, "lunch?", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
        app.start();
        // The app must be registered with the SIP server before Ben sends, or his message would
        // not reach it.
        app.awaitRegistered();
        SMSDetailsView conversation = app.openConversation("lunch?");

        // Ben's phone sends the video as the app sends one: its thumbnail's path there, the file store's address
        ben.sendMessage(MessagesApp.OWN_NUMBER, new JSONObject().put("path", "/sdcard/VID_THUMBNAIL_1.jpg")
                .put("caption", "").put("url", SettingsProvider.DFS_URL + "/" + fid).put("timer", "0").toString());
        UserTap.tap(videoRow(conversation));
        // The played file must match the stored bytes exactly.
        assertArrayEquals(video, Files.readAllBytes(played().toPath()));
    }

    @Test
    public void aVideoWhoseMediaExpiredSaysSoAndDoesNotPlay() throws Exception {
        // The message is timed two minutes ago, one minute before "first", so "first" stays the
        // conversation's snippet for openConversation. Its caption marks the media expired and its
        // url is a local path.
        PhoneProviders.addSms(NUMBER, new JSONObject().put("path", "VID_THUMBNAIL").put("caption", Constants.MEDIA_EXPIRED)
                .put("url", "/sdcard/VID_1.mp4").toString(), Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 120000L);
        app.start();
        SMSDetailsView conversation = app.openConversation("first");

        UserTap.tap(videoRow(conversation));
        // The awaited text is the app's string for that resource id.
        MessagesApp.await("the expired media told", () -> shows(app.app.getString(2131624253)));
        ShadowActivity.IntentForResult started;
        // Every activity the main screen started for a result is drained, and none of them may be
        // an ACTION_VIEW player.
        while ((started = shadowOf(app.main).getNextStartedActivityForResult()) != null) {
            assertNotEquals("no player", Intent.ACTION_VIEW, started.intent.getAction());
        }
    }

    @Test
    public void aVideoOnlyInTheFileStoreIsNotFetchedOffline() throws Exception {
        // DFS_URL points at a free port with nothing listening, so the file is only in a file
        // store the app cannot reach.
        app.noFileStore();
        // The url is built after noFileStore, so it points at that unreachable address.
        PhoneProviders.addSms(NUMBER, new JSONObject().put("path", "/sdcard/VID_THUMBNAIL_1.jpg").put("caption", "")
                .put("url", SettingsProvider.DFS_URL + "/3,01").put("timer", "0").toString(),
                Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 120000L);
        app.start();
        SMSDetailsView conversation = app.openConversation("first");
        // The network is taken away only after the conversation opens, so the app starts online
        // and is offline when the row is tapped.
        shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        UserTap.tap(videoRow(conversation));
        MessagesApp.await("offline told", () -> shows("Cannot download video when offline."));
        // No download may be queued for the tap.
        assertTrue(MessagesCache.getDownloadingIds().isEmpty());
    }

    /** Whether the main screen shows that text (a snack bar's too). */
    private boolean shows(String text) {
        // Only visible views with non-empty text count, and snack bars count because they show
        // inside the decor view.
        return MessagesApp.texts(app.main.getWindow().getDecorView()).contains(text);
    }

    /** The conversation's video row, once it shows. */
    private static View videoRow(SMSDetailsView conversation) {
        // If several video rows show, the last one found is returned.
        final View[] found = new View[1];
        MessagesApp.await("the video shown as a video", () -> {
            for (View row : MessagesApp.rows(conversation.smsThreadDetailsListView)) {
                if (conversation.smsThreadDetailsListView.getChildViewHolder(row) instanceof ThreadRecyclerAdapter.VHVideo) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The file the phone's video player was asked to play. */
    private File played() {
        final Intent[] player = new Intent[1];
        // Each poll takes one started-for-result activity. The first ACTION_VIEW one found is
        // kept, and any other activity that was taken is skipped and lost to later calls.
        MessagesApp.await("the video player", () -> {
            ShadowActivity.IntentForResult started = shadowOf(app.main).getNextStartedActivityForResult();
            player[0] = started != null && Intent.ACTION_VIEW.equals(started.intent.getAction()) ? started.intent : player[0];
            return player[0] != null;
        });
        assertEquals("video/*", player[0].getType());
        return new File(player[0].getData().getPath());
    }

    @Test
    public void aPictureThatCannotBeUploadedIsMarkedFailed() throws Exception {
        // The file store is unreachable from start(), so the upload fails.
        app.noFileStore();
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");

        send(pickPicture(conversation));

        MessagesApp.await("the media message marked failed", () -> {
            // The query looks for a row with these type and status values whose body names the
            // picture. ".jp" covers both the .jpg and the .jpeg spelling of the name.
            Cursor failed = NCEDatabase.getDatabase().rawQuery("SELECT body FROM sms WHERE type = 5 AND status = 5", null);
            try {
                return failed.moveToFirst() && failed.getString(0).contains(".jp");
            } finally {
                // The cursor is closed on every poll, whether the check passes or throws.
                failed.close();
            }
        });
        // A failed upload must leave nothing sent through the SmsManager.
        assertEquals(null, sentText());
    }
}
