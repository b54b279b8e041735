/*
 * Drives the sticker bar's search field end to end against a local image-search service that holds
 * one small PNG under two keyword entries. setUp stocks and starts that service and leaves one
 * inbox SMS, so there is a conversation to open. The test opens that conversation, the sticker bar
 * and its search page, submits two queries and checks whether the page's list or its empty view
 * shows. tearDown stops the app along with everything registered with it, the service included.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.provider.Telephony;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.imagesearch.ImageSearchStandIn;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Image search on the sticker bar's search page (the image-search stand-in at
 * SettingsProvider's host and port): a word the service holds shows its images, a word it lacks
 * shows none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImageSearchTest {

    private MessagesApp app;

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp();
        // Registering the service through standIn makes app.stop() in tearDown shut it down as
        // well.
        ImageSearchStandIn service = app.standIn(new ImageSearchStandIn(SettingsProvider.IMAGE_SEARCH_WS_HOST,
                SettingsProvider.IMAGE_SEARCH_WS_PORT));
        // Both entries get the same bytes, a 32 by 32 bitmap encoded as PNG at quality 100, so
        // only their keys tell them apart.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        service.add("cat cute", png.toByteArray());
        service.add("tree green", png.toByteArray());
        service.start();
        // An inbox SMS from a minute ago makes "first" the snippet that openConversation looks
        // for.
        PhoneProviders.addSms("09175550101", "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aWordTheServiceHoldsShowsItsImagesAndAWordItLacksShowsNone() throws Exception {
        app.start();
        SMSDetailsView conversation = app.openConversation("first");
        final StickerDialog bar = MessagesApp.openStickerBar(conversation);
        MessagesApp.await("the search item", () -> bar.toolbar.getMenu().findItem(R.id.search) != null);
        // The search fragment is taken as page 0 of the pager, so the cast holds only while that
        // page comes first.
        final StickerSearchFragment page = (StickerSearchFragment) bar.pagerAdapter.getPageItem(0).fragment;
        MessagesApp.await("the search page", () -> page.getView() != null);
        SearchView field = (SearchView) bar.toolbar.getMenu().findItem(R.id.search).getActionView();

        // Passing true submits the query instead of only typing it; "cat" is expected to match the
        // single entry stored under "cat cute".
        field.setQuery("cat", true);
        MessagesApp.await("the images found", () -> page.rvStickers.getVisibility() == View.VISIBLE
                && page.rvStickers.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, page.mEmptyView.getVisibility());

        field.setQuery("dog", true);
        MessagesApp.await("no images", () -> page.mEmptyView.getVisibility() == View.VISIBLE);
        // With no results the list goes INVISIBLE rather than GONE, and that is the value checked
        // here.
        assertEquals(View.INVISIBLE, page.rvStickers.getVisibility());
    }
}
