package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.messages.emoticons.EmoticonParser;

/**
 * Job 10, the emoticon bar: an emoticon inserted into the text shows as its image in the bubble,
 * and is kept among the recent emoticons.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonTest {

    @Before
    public void setUp() {
        NCEDatabase.close();
        EmoticonParser.initInstance();
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    @Test
    public void anEmoticonInTheTextShowsAsItsImage() {
        String text = "good morning " + Emoticon.SMILE.getText();
        CharSequence shown = ThreadRecyclerAdapter.withEmoticons(text);

        ImageSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text.indexOf(Emoticon.SMILE.getText()), ((Spanned) shown).getSpanStart(spans[0]));
    }

    @Test
    public void anEmoticonPickedIntoTheComposeFieldShowsAsItsImage() {
        Editable compose = new SpannableStringBuilder("hi ");
        compose.append(Emoticon.WOW.getText());
        EmoticonParser.getInstance().addEmoticon(compose, Emoticon.WOW, 20);

        ImageSpan[] spans = compose.getSpans(0, compose.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, compose.getSpanStart(spans[0]));
        assertEquals("hi " + Emoticon.WOW.getText(), compose.toString());
    }

    @Test
    public void anInsertedEmoticonIsKeptAmongTheRecentOnes() {
        RecentEmoticonsTable.addRecentEmoticon(Emoticon.LOVE);

        Cursor recent = RecentEmoticonsTable.getRecentEmoticons();
        recent.moveToFirst();
        String stored = recent.getString(recent.getColumnIndex("name"));
        recent.close();
        assertSame(Emoticon.LOVE, RecentEmoticonsTable.emoticonFromJson(stored));
        assertSame(Emoticon.LOVE, Emoticon.getEmoticonByLabel(stored));
    }

    @Test
    public void anUnknownLabelIsNoEmoticon() {
        assertNull(Emoticon.getEmoticonByLabel("(unknown)"));
    }
}
