package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ph.privivex.nce.R;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * The message font size chosen in the general settings is the size the text of a conversation is
 * shown in.
 */
@RunWith(RobolectricTestRunner.class)
public class FontSizeTest extends MoreTestBase {

    private static final String TEXT = "see you at eight";

    @Override
    protected void beforeStart() {
        PhoneProviders.addSms(OTHER_NUMBER, TEXT, Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
    }

    @Test
    public void fontSizeChangesTheTextOfAConversation() {
        tapMoreItem(12);
        more().generalSettingsView.getView().findViewById(R.id.btn_ChatSettings).performClick();
        idleFor(300);
        // the largest size, saved from the toolbar
        more().getFontSizeView().fontSizeSeekBar.setProgress(4);
        activity.toolbarManager.handleMenuItemClick(new RoboMenuItem(R.id.action_save), null);
        idleFor(300);

        activity.bottomBar.getTabWithId(2131296453).performClick();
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
        row.performClick();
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

    /** The text view of a list, laid out as on the screen, that shows the text. */
    private static TextView textView(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return find(list, text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
