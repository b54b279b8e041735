package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.database.MoodsTable;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.activity.MoodsMediaChooserActivity;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;

/**
 * Writing posts: a text post and a picture post reach the feed; an empty post cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsPostingTest extends MoodsStandInTestBase {

    @Test
    public void textPostFromTheComposeScreenAppearsInTheFeed() throws Exception {
        ActivityController<MoodsPostActivity> controller = Robolectric.buildActivity(MoodsPostActivity.class).setup();
        MoodsPostActivity activity = controller.get();
        await("the compose menu", () -> activity.postMenuItem != null);
        activity.etMoodPost.setText("Hello Moods");
        assertTrue(activity.postMenuItem.isVisible());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.postMenuItem, 0);

        await("the post on the service", () -> moods.postCount() == 1);
        RecordingViews.Feed feed = new RecordingViews.Feed();
        new MoodsNewsFeedPresenter(feed).loadFeed("");
        await("the feed", () -> feed.response != null);
        assertEquals(Collections.singletonList("Hello Moods"), decoded(feed.texts()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void fromTheMoodsTabATextAndAPicturePostAreMadeAndShownButNotAnEmptyOne() throws Exception {
        File camera = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File picture = new File(camera, "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        openMoodsTab();
        PhoneMediaProvider.addImage(picture);

        tap(main.composeButton);
        MoodsPostActivity post = openStarted(MoodsPostActivity.class);
        assertFalse(post.postMenuItem.isVisible());
        post.etMoodPost.setText("Hello Moods");
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
        await("the text post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Hello Moods"));
        // the post opened and closed: the compose button is back with the feed
        tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Hello Moods"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        main.onBackPressed();

        tap(main.composeButton);
        MoodsPostActivity second = openStarted(MoodsPostActivity.class);
        tap(second.findViewById(R.id.gallery));
        Intent choose = shadowOf(second).getNextStartedActivityForResult().intent;
        MoodsMediaChooserActivity chooser = openStarted(MoodsMediaChooserActivity.class);
        tap(chooser.findViewById(R.id.id_2131297031));
        tapMenuItem(chooser.findViewById(R.id.toolbar), "Done");
        shadowOf(second).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        second.etMoodPost.setText("A picture");
        tapMenuItem(second.findViewById(R.id.toolbar), "Post");
        await("the picture post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("A picture") && main.findViewById(R.id.content_photo) != null
                && main.findViewById(R.id.content_photo).isShown());
        assertEquals(1, dfs.fileCount());
    }

    @Test
    public void fromTheFeedOnePostIsEditedAndAnotherDeleted() throws Exception {
        moods.post(OWN_NUMBER, content("Edit me"));
        moods.post(OWN_NUMBER, content("Delete me"));
        openMoodsTab();
        await("my posts", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Edit me"));
        tap(row(main.findViewById(R.id.moods_news_feed_list), "Edit me").findViewById(R.id.btnMore));
        tap(find(topWindow(), "Edit"));
        MoodsPostActivity edit = openStarted(MoodsPostActivity.class);
        assertEquals("Edit me", edit.etMoodPost.getText().toString());
        edit.etMoodPost.setText("Edited now");
        tapMenuItem(edit.findViewById(R.id.toolbar), "Moods update");
        await("the edited post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Edited now"));

        // the feed's reload after the edit closes a post menu opened before it came
        tapUntil("the delete question", () -> {
            tap(row(main.findViewById(R.id.moods_news_feed_list), "Delete me").findViewById(R.id.btnMore));
            return find(topWindow(), "Delete");
        }, () -> find(topWindow(), "OK") != null);
        tap(find(topWindow(), "OK"));
        await("the deleted post", () -> !texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me"));
        assertEquals(1, moods.postCount());
    }

    @Test
    public void withNoTextAndNoMediaThePostActionStaysHidden() throws Exception {
        MoodsPostActivity activity = Robolectric.buildActivity(MoodsPostActivity.class).setup().get();
        await("the compose menu", () -> activity.postMenuItem != null);
        assertFalse(activity.postMenuItem.isVisible());
        activity.etMoodPost.setText("   ");
        assertFalse(activity.postMenuItem.isVisible());
        assertEquals(0, moods.postCount());
    }

    @Test
    public void picturePostIsStoredInTheFileStoreAndAppearsInTheFeed() throws Exception {
        File picture = new File(context.getCacheDir(), "moods-picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(picture);
        MoodsMediaModel media = new MoodsMediaModel(uri.toString(), "image/jpeg");
        List<MoodsMediaModel> mediaList = Collections.singletonList(media);
        MoodsFileToUploadModel file = new MoodsFileToUploadModel();
        file.setPath(picture.getAbsolutePath());
        file.setMimeType("image/jpeg");
        file.setUri(uri);
        long row = MoodsDatabaseVariable.insertPost("A picture", null, mediaList.toString(), null, "0");

        RecordingViews.Post view = new RecordingViews.Post();
        new MoodsPostPresenter(view).uploadPost(context, null, 1, "A picture", null, mediaList, mediaList.toString(),
                Collections.singletonList(file), row);
        await("the post sent", () -> view.sent + view.failed > 0);
        assertEquals(1, view.sent);
        assertEquals(1, dfs.fileCount());

        RecordingViews.Feed feed = new RecordingViews.Feed();
        new MoodsNewsFeedPresenter(feed).loadFeed("");
        await("the feed", () -> feed.response != null);
        MoodsActivityModel shown = feed.response.getMoodsActivityModel().get(0);
        String fid = shown.getPost().getData().getMoodsBodyModel().getMoodsMediaModel().get(0).getFid();
        assertTrue(Character.isDigit(fid.charAt(0)));
        assertNotNull(dfs.file(fid));
        assertTrue(MoodsDatabaseVariable.getPosts(OWN_NUMBER, "").toBlocking().first().isEmpty());
    }

    @Test
    public void postWhileNotRegisteredIsNotSent() throws Exception {
        HalfPriceService.sipState = SipManagerState.IDLE;
        RecordingViews.Post view = new RecordingViews.Post();
        new MoodsPostPresenter(view).createPost(-1L, null, "Offline words", null, null, "");
        await("the failure", () -> view.failed == 1);
        assertEquals(0, moods.postCount());
    }

    @Test
    public void pictureUploadToAStoppedFileStoreLeavesTheUploadStopped() throws Exception {
        dfs.stop();
        File picture = new File(context.getCacheDir(), "moods-lost.jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        Uri uri = Uri.fromFile(picture);
        List<MoodsMediaModel> mediaList = Collections.singletonList(new MoodsMediaModel(uri.toString(), "image/jpeg"));
        MoodsFileToUploadModel file = new MoodsFileToUploadModel();
        file.setPath(picture.getAbsolutePath());
        file.setMimeType("image/jpeg");
        file.setUri(uri);
        long row = MoodsDatabaseVariable.insertPost("Lost picture", null, mediaList.toString(), null, "0");

        RecordingViews.Post view = new RecordingViews.Post();
        new MoodsPostPresenter(view).uploadPost(context, null, 1, "Lost picture", null, mediaList, mediaList.toString(),
                Collections.singletonList(file), row);
        await("the failure", () -> view.failed > 0);
        assertEquals(0, moods.postCount());
        List<MoodsTable> uploads = MoodsDatabaseVariable.getPosts(OWN_NUMBER, "").toBlocking().first();
        assertEquals("1", uploads.get(0).getStatus());
    }

    static List<String> decoded(List<String> texts) {
        List<String> decoded = new ArrayList<>();
        for (String text : texts) {
            decoded.add(MoodsStringUtil.decode(text));
        }
        return decoded;
    }
}
