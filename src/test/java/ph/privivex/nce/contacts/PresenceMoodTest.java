/*
 * Starts the contacts world, then serves a 40 x 30 PNG from a local HTTP server and has Ben's
 * registered user agent publish presence with a mood text and that photo's address. The test polls
 * Ben's row until its avatar holds a bitmap of the photo's 4:3 shape, then checks that Ann's row
 * did not take the same address. The HTTP server is started inside the test but stopped in
 * tearDown, after the world has stopped.
 */
package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;

/**
 * When Ben's app publishes his presence with a mood photo through the SIP server
 * (stand-in), the server notifies the app, which subscribed to his number, and his row of the
 * contacts list shows the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneJobScheduler.class, qualifiers = "w360dp-h640dp")
public class PresenceMoodTest {

    /**
     * A new instance per test method gives each test its own world; start() runs in the test and
     * stop() in tearDown.
     */
    private final ContactsTestSupport world = new ContactsTestSupport();
    /**
     * Null until benPhoto() runs, which is why tearDown checks it before stopping.
     */
    private HttpServer photos;

    @After
    public void tearDown() {
        // Stops the screens, the user agents and the SIP server, then resets the app's static
        // fields for the next test in this JVM.
        world.stop();
        if (photos != null) {
            photos.stop(0);
        }
    }

    /** Where Ben's photo is kept: a PNG of 40 x 30 at a loopback address. */
    private String benPhoto() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        photos = HttpServer.create(new InetSocketAddress(SettingsProvider.HOST, 0), 0);
        photos.createContext("/photos/ben.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The fixed length must equal the bytes written below, or the exchange does not
                // complete as a whole body.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        photos.start();
        // The port is read back from the bound server, so the address matches whatever port the
        // system chose.
        return "http://" + SettingsProvider.HOST + ":" + photos.getAddress().getPort() + "/photos/ben.png";
    }

    private static Drawable avatar(HalfPriceAndroidClientActivity activity, String name) {
        // rows() only returns rows visible on screen, so this lookup depends on the named row
        // being shown.
        ImageView avatar = (ImageView) ContactsTestSupport.rows(activity).get(name).view.findViewById(R.id.contact_list_photo);
        return avatar.getDrawable();
    }

    @Test
    public void aPhotoPublishedByBenShowsOnHisRow() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        String photo = benPhoto();

        // publish returns the SIP status code, and 200 means the server accepted Ben's presence.
        assertEquals(200, world.phoneOf(ContactsTestSupport.BEN_ACCOUNT).publish(true, "At the beach", photo));

        ContactsTestSupport.await("Ben's photo on his row", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                // The photo is 40 x 30, so any scaled copy keeps 40 * 3 = 120 equal to 30 * 4 =
                // 120, and the check does not depend on the avatar's pixel size.
                Drawable shown = avatar(activity, "Ben Cruz");
                if (shown instanceof TransitionDrawable) {
                    // A TransitionDrawable fades from its first layer to its last, so the last
                    // layer is the image being faded in.
                    shown = ((TransitionDrawable) shown).getDrawable(((TransitionDrawable) shown).getNumberOfLayers() - 1);
                }
                // the photo is 40 x 30, shown at the size of the avatar
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                        && ((BitmapDrawable) shown).getBitmap().getWidth() * 3 == ((BitmapDrawable) shown).getBitmap().getHeight() * 4;
            }
        });
        ImageView annAvatar = (ImageView) ContactsTestSupport.rows(activity).get("Ann Reyes").view.findViewById(R.id.contact_list_photo);
        // Ann published nothing, so her avatar's tag must not carry Ben's photo address.
        assertNotEquals(photo, annAvatar.getTag());
    }
}
