package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ehorizon.com.data.database.entity.response.StickerSearchEntity;
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchPresenter;
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchRouter;
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchView;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.imagesearch.ImageSearchStandIn;
import ph.privivex.nce.webservice.ImageSearch;
import ph.privivex.nce.webservice.NCEImageSearchWSClient;

/**
 * Job 10, image search (the image-search stand-in at SettingsProvider's host and port): a word the
 * service holds finds its images, a word it lacks finds none, and an unreachable service finds
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {

    private ImageSearchStandIn service;
    private String catCode;

    @Before
    public void setUp() throws Exception {
        service = new ImageSearchStandIn(SettingsProvider.IMAGE_SEARCH_WS_HOST, SettingsProvider.IMAGE_SEARCH_WS_PORT);
        catCode = service.add("cat cute", new byte[]{1, 2, 3});
        service.add("tree green", new byte[]{4, 5, 6});
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void aWordTheServiceHoldsFindsItsImages() {
        List<ImageSearch> found = NCEImageSearchWSClient.search("cat");
        assertEquals(1, found.size());
        assertEquals(service.imageUrl(catCode), found.get(0).getUrl());
    }

    @Test
    public void aWordTheServiceLacksFindsNone() {
        assertTrue(NCEImageSearchWSClient.search("dog").isEmpty());
    }

    @Test
    public void theStickerSearchPageShowsResultsOrItsEmptyState() {
        final List<List<StickerSearchEntity>> results = new ArrayList<>();
        final int[] empty = {0};
        StickerSearchPresenter presenter = new StickerSearchPresenter();
        presenter.attachView(new StickerSearchView() {
            @Override
            public void showMessage(int message) {
            }

            @Override
            public void showResults(List<StickerSearchEntity> list) {
                results.add(list);
            }

            @Override
            public void showEmptyState() {
                empty[0]++;
            }
        }, new StickerSearchRouter.StickerSearchRouterImpl());

        presenter.search("cute");
        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                return results.size() == 1;
            }
        });
        assertEquals(catCode, results.get(0).get(0).code);

        presenter.search("dog");
        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                return empty[0] == 1;
            }
        });
    }

    @Test
    public void anUnreachableServiceFindsNothing() {
        service.stop();
        assertNull(NCEImageSearchWSClient.search("cat"));
    }
}
