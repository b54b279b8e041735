package ph.privivex.nce.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;

import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 09, media messages: a picture sent to a number is uploaded to the file store (stand-in),
 * the message carries its address and shows as a picture in the conversation; a picture that
 * cannot be uploaded is marked failed.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMessageTest {

    private static final String NUMBER = "09175550101";
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};

    private DfsFileStoreStandIn store;
    private File picture;

    @Before
    public void setUp() throws Exception {
        NCEDatabase.close();
        PhoneProviders.register();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(JPEG);
        out.close();
    }

    @After
    public void tearDown() {
        if (store != null) {
            store.stop();
        }
        NCEDatabase.close();
    }

    private static String sentText() {
        if (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null) {
            return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        }
        if (shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null) {
            return android.text.TextUtils.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        }
        return null;
    }

    @Test
    public void aPictureSentIsUploadedAndShowsAsAPicture() throws Exception {
        URI dfs = URI.create(SettingsProvider.DFS_URL);
        store = new DfsFileStoreStandIn(dfs.getHost(), dfs.getPort());
        store.start();

        NCESMSServiceImpl.getInstance().sendSms(NUMBER, "look", false, picture.getPath(), "0", null, "", null);
        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                return sentText() != null;
            }
        });
        JSONObject sent = new JSONObject(sentText());
        assertEquals("look", sent.getString("caption"));
        String url = sent.getString("url");
        assertTrue(url.startsWith(SettingsProvider.DFS_URL + "/"));
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) > 0) {
            held.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(JPEG, held.toByteArray());

        List<Message> messages = NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER));
        assertEquals(1, messages.size());
        ThreadRecyclerAdapter adapter = new ThreadRecyclerAdapter(RuntimeEnvironment.getApplication(), messages);
        Object row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0));
        assertTrue(row instanceof ThreadRecyclerAdapter.VHImage);
    }

    @Test
    public void aPictureThatCannotBeUploadedIsMarkedFailed() {
        NCESMSServiceImpl.getInstance().sendSms(NUMBER, "look", false, picture.getPath(), "0", null, "", null);

        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                List<Message> messages = NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER));
                return messages.size() == 1 && messages.get(0).messageType == 5;
            }
        });
        assertEquals(null, sentText());
    }
}
