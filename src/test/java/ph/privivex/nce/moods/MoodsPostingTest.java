package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.presenter.MoodsUploadResultCallback;
import ph.privivex.nce.moods.service.MoodsFileUploadServiceImpl;
import ph.privivex.nce.moods.view.activity.MoodsMediaChooserActivity;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;

import rx.Subscriber;

/**
 * Writing posts from the Moods tab: a text post and a picture post reach the feed, a blank one
 * cannot be sent, nor one while not registered; edit and delete. A picture the file store does not
 * take leaves its upload stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsPostingTest extends MoodsStandInTestBase {

    @Test
    public void fromTheMoodsTabATextAndAPicturePostAreMadeAndShownButNotABlankOne() throws Exception {
        openMoodsTab();
        tap(main.composeButton);
        MoodsPostActivity post = UserTap.openStarted(screens, MoodsPostActivity.class);
        assertFalse(post.postMenuItem.isVisible());
        post.etMoodPost.setText("   ");
        assertFalse(post.postMenuItem.isVisible());
        post.etMoodPost.setText("Hello Moods");
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
        await("the text post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Hello Moods"));
        // the post opened and closed: the compose button is back with the feed
        tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Hello Moods"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        main.onBackPressed();

        postPicture("A picture");
        // sent, not only waiting in the feed as an upload
        await("the picture post", () -> moods.postCount() == 2
                && texts(main.findViewById(R.id.moods_news_feed_list)).contains("A picture") && main.findViewById(R.id.content_photo) != null
                && main.findViewById(R.id.content_photo).isShown());
        assertEquals(1, dfs.fileCount());
    }

    @Test
    public void aTextPostWhileNotRegisteredIsNotSent() throws Exception {
        openMoodsTab();
        HalfPriceService.sipState = SipManagerState.IDLE;
        tap(main.composeButton);
        MoodsPostActivity post = UserTap.openStarted(screens, MoodsPostActivity.class);
        post.etMoodPost.setText("Offline words");
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
        await("the answer", () -> ShadowToast.getLatestToast() != null && post.isFinishing());
        assertEquals(0, moods.postCount());
        assertFalse(texts(main.findViewById(R.id.moods_screen)).contains("Offline words"));
    }

    @Test
    public void aPictureTheFileStoreDoesNotTakeLeavesItsUploadStoppedInTheFeed() throws Exception {
        dfs.refuse();
        openMoodsTab();
        // the store answers only once the upload's row shows
        synchronized (dfs) {
            postPicture("Lost picture");
            await("the upload", () -> find(main.findViewById(R.id.moods_news_feed_list), "Lost picture") != null);
        }
        // the upload stopped: its row offers to try again
        await("the retry button", () -> find(main.findViewById(R.id.moods_news_feed_list), "Lost picture") != null
                && UserTap.reachable(row(main.findViewById(R.id.moods_news_feed_list), "Lost picture").findViewById(R.id.imageViewRetry)));
        // and its bar stands still, unlike a running upload's
        assertFalse(((ProgressBar) row(main.findViewById(R.id.moods_news_feed_list), "Lost picture").findViewById(R.id.progress_bar)).isIndeterminate());
        assertEquals(0, moods.postCount());
    }

    @Test
    public void aPictureChosenBeforeTheGalleryIsRecreatedIsPosted() throws Exception {
        openMoodsTab();
        postPicture("Turned picture", true);
        await("the picture post", () -> moods.postCount() == 1
                && texts(main.findViewById(R.id.moods_news_feed_list)).contains("Turned picture"));
        assertEquals(1, dfs.fileCount());
    }

    @Test
    public void aSecondFileThatFailsDoesNotStoreTheFirstAgain() throws Exception {
        // a second file store, at the second of the two addresses the service hands out
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        DfsFileStoreStandIn other = new DfsFileStoreStandIn(SettingsProvider.HOST, port);
        other.start();
        try {
            openMoodsTab();
            SipManager.getInstance().getMoodsSipProfile().getMasterUrls().addAll(Arrays.asList(
                    SettingsProvider.HOST + ":" + SettingsProvider.DFS_PORT, SettingsProvider.HOST + ":" + port));
            File camera = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera");
            camera.mkdirs();
            File picture = new File(camera, "IMG_0001.jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MoodsFileToUploadModel first = new MoodsFileToUploadModel();
            first.setMimeType("image/jpeg");
            first.setPath(picture.getPath());
            first.setUri(PhoneMediaProvider.addImage(picture));
            // a picture gone from the phone by the time it is sent
            MoodsFileToUploadModel second = new MoodsFileToUploadModel();
            second.setMimeType("image/gif");
            second.setPath(new File(camera, "gone.gif").getPath());
            second.setUri(Uri.fromFile(new File(camera, "gone.gif")));
            List<String> fids = new CopyOnWriteArrayList<>();
            AtomicBoolean failed = new AtomicBoolean();
            new MoodsFileUploadServiceImpl().uploadFiles(main, SettingsProvider.DFS_URL, Arrays.asList(first, second), 7L,
                    new MoodsUploadResultCallback() {
                        @Override
                        public void onFileUploaded(String mimeType, String fid, boolean isThumb) {
                            fids.add(fid);
                        }

                        @Override
                        public void onUploadCompleted(Subscriber<?> subscriber) {
                        }

                        @Override
                        public void onUploadFailed() {
                            failed.set(true);
                        }
                    });
            await("the upload failed", failed::get);
            // the first picture is stored once, and told once
            assertEquals(1, dfs.fileCount() + other.fileCount());
            assertEquals(1, fids.size());
        } finally {
            other.stop();
            SipManager.getInstance().getMoodsSipProfile().getMasterUrls().clear();
        }
    }

    /** A picture from the phone's camera folder, chosen in the gallery of the compose screen and posted with the text. */
    private void postPicture(String text) throws Exception {
        postPicture(text, false);
    }

    /** As above; with recreated, the gallery screen is recreated (the phone turned) once the picture is chosen. */
    private void postPicture(String text, boolean recreated) throws Exception {
        File camera = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File picture = new File(camera, "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhoneMediaProvider.addImage(picture);
        tap(main.composeButton);
        MoodsPostActivity post = UserTap.openStarted(screens, MoodsPostActivity.class);
        tap(post.findViewById(R.id.gallery));
        Intent choose = shadowOf(post).getNextStartedActivityForResult().intent;
        MoodsMediaChooserActivity chooser = UserTap.openStarted(screens, MoodsMediaChooserActivity.class);
        tap(chooser.findViewById(R.id.id_2131297031));
        if (recreated) {
            screens.get(0).recreate();
            chooser = (MoodsMediaChooserActivity) screens.get(0).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        tapMenuItem(chooser.findViewById(R.id.toolbar), "Done");
        // the result comes before the compose screen is back
        shadowOf(post).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        await("the compose screen back", chooser::isDestroyed);
        post.etMoodPost.setText(text);
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
    }

    /** Lets the main thread take the service's answers for about half a second. */
    private static void answersLand() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void fromTheFeedOnePostIsEditedAndAnotherDeleted() throws Exception {
        // more posts than the feed's first page holds
        for (int i = 1; i <= 10; i++) {
            moods.post(OWN_NUMBER, content("Older mood " + i));
        }
        moods.post(OWN_NUMBER, content("Edit me"));
        moods.post(OWN_NUMBER, content("Delete me"));
        moods.post(OWN_NUMBER, content("Delete me too"));
        openMoodsTab();
        await("my posts", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me"));
        // a post deleted with no edit or pull before; the service is slow to answer the delete, so
        // the feed's newest page comes first
        moods.holdDeleteAnswers();
        tap(row(main.findViewById(R.id.moods_news_feed_list), "Delete me").findViewById(R.id.btnMore));
        tap(find(topWindow(), "Delete"));
        tap(find(topWindow(), "OK"));
        // the "deleting post" popup the delete shows stays until the user closes it
        tap(find(topWindow(), "OK"));
        await("the newest page", () -> moods.feedPagesSinceHeldDelete() > 0);
        // the page reaches the feed, then the delete's answer
        answersLand();
        moods.releaseAnswers();
        // its row leaves all the same, the other stays
        await("the deleted post", () -> moods.postCount() == 12
                && !texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me"));
        assertTrue(texts(main.findViewById(R.id.moods_news_feed_list)).contains("Edit me"));
        // the next delete reaches the service after the newest page it asks for, which still holds
        // the post and is answered only after the delete's
        moods.putOffDeletes();
        moods.holdFeedAnswers();
        tap(row(main.findViewById(R.id.moods_news_feed_list), "Delete me too").findViewById(R.id.btnMore));
        tap(find(topWindow(), "Delete"));
        tap(find(topWindow(), "OK"));
        tap(find(topWindow(), "OK"));
        await("the page made before the delete", () -> moods.putOffDeleteCount() > 0 && moods.heldAnswers() > 0);
        moods.doPutOffDeletes();
        await("the second deleted post", () -> moods.postCount() == 11
                && !texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me too"));
        moods.releaseAnswers();
        answersLand();
        assertFalse("the late page brings the deleted post back", texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me too"));

        // the feed's reload after the delete closes a post menu opened before it came
        tapUntil("the edit screen", () -> {
            tap(row(main.findViewById(R.id.moods_news_feed_list), "Edit me").findViewById(R.id.btnMore));
            return find(topWindow(), "Edit");
        }, () -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        MoodsPostActivity edit = UserTap.openStarted(screens, MoodsPostActivity.class);
        assertEquals("Edit me", edit.etMoodPost.getText().toString());
        edit.etMoodPost.setText("Edited now");
        tapMenuItem(edit.findViewById(R.id.toolbar), "Moods update");
        await("the edited post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Edited now"));
    }
}
