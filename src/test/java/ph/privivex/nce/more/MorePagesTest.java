package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.sip.SipManager;

/**
 * The More menu: each item opens its page, pushed news is listed, and the debug screen (the Debug
 * item) shows the state of the SIP registration.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest extends MoreTestBase {

    @Test
    public void eachMoreItemOpensItsScreen() {
        more().showMore();
        idle();
        MoreView menu = MoreManager.getMoreView();
        assertNotNull(menu);
        // menu position -> the More state its page sets
        int[][] items = {{0, 3}, {4, 5}, {5, 21}, {6, 8}, {7, 6}, {8, 12}, {9, 11}, {10, 7}, {11, 9},
                {12, 20}, {13, 2}, {14, 16}, {15, 13}};
        for (int[] item : items) {
            menu.onItemClick(null, null, item[0], item[0]);
            idle();
            assertEquals("menu item " + item[0], item[1], more().state);
            more().showMore();
            idle();
        }
        assertTrue(more().myInfoFragment != null && more().stopThisPersonFragment != null
                && more().callForwardingView != null && more().greetingVoicemailFragment != null);
    }

    @Test
    public void pushedNewsIsListed() {
        SipManager.getInstance().getHalfPriceService().updateNews(new String[]{"Free calls"},
                new String[]{"All weekend"}, new String[]{"http://news.example/weekend"}, new String[]{""},
                new String[]{"insert"}, new String[]{"0"});
        await("news stored", new Condition() {
            @Override
            public boolean met() {
                return NewsTable.getCount() == 1;
            }
        });
        more().showNews();
        await("news listed", new Condition() {
            @Override
            public boolean met() {
                return more().newsActivity.newsAdapter != null && more().newsActivity.newsAdapter.getCount() == 1;
            }
        });
        assertEquals("http://news.example/weekend", more().newsActivity.newsAdapter.extras[0]);
    }

    @Test
    public void debugScreenShowsTheSipRegistrationState() {
        more().showMore();
        idle();
        MoreManager.getMoreView().onItemClick(null, null, 16, 16);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugInfoActivity.class.getName(), started.getComponent().getClassName());

        DebugInfoActivity debug = Robolectric.buildActivity(DebugInfoActivity.class, started).setup().get();
        String connection = ((TextView) debug.findViewById(R.id.connText)).getText().toString();
        assertTrue(connection, connection.contains(HalfPriceService.getSipState().name()));
        assertTrue(connection, connection.contains("READY"));
    }
}
