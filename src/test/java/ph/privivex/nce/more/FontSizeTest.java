package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * The message font size chosen in the general settings is the size the text of a conversation is
 * shown in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FontSizeTest extends MoreTestBase {

    private static final String TEXT = "see you at eight";

    @Override
    protected void beforeStart() {
        PhoneProviders.addSms(OTHER_NUMBER, TEXT, Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
    }

    @Test
    public void fontSizeChangesTheTextOfAConversation() {
        tapMoreItem(12);
        scrollToAndTap(more().generalSettingsView.getView().findViewById(R.id.btn_ChatSettings));
        idleFor(300);
        // the largest size, dragged to on the bar and saved from the toolbar
        UserTap.assertReachable(more().getFontSizeView().fontSizeSeekBar);
        more().getFontSizeView().fontSizeSeekBar.setProgress(4);
        tapToolbarItem(activity.toolbar, R.id.action_save);

        // the More menu, then the Messages tab of its bottom bar
        moreMenu();
        UserTap.tap(activity.bottomBar.getTabWithId(2131296453));
        await("the conversation listed", new Condition() {
            @Override
            public boolean met() {
                return textView(activity.messagesManager.threadView.getRecyclerView(), TEXT) != null;
            }
        });
        View row = textView(activity.messagesManager.threadView.getRecyclerView(), TEXT);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        UserTap.tap(row);
        await("the conversation open", new Condition() {
            @Override
            public boolean met() {
                return textView(activity.messagesManager.smsDetailsView.smsThreadDetailsListView, TEXT) != null;
            }
        });
        TextView bubble = textView(activity.messagesManager.smsDetailsView.smsThreadDetailsListView, TEXT);
        assertNotNull(bubble);
        float sp20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(sp20, bubble.getTextSize(), 0.01f);
    }

    /** The text view of a list, as the screen shows it, that shows the text. */
    private static TextView textView(View list, String text) {
        return (TextView) shownText(list, text);
    }
}
