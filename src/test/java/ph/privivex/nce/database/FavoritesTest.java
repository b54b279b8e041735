package ph.privivex.nce.database;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() {
        NCEDatabase.close();
        NCEFavoritesServiceImpl.initialize();
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    private static List<String> storedFavorites() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = Favorites.getFavorites();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void favouriteAddedThroughTheServiceIsReadBackAndRemoved() {
        ContactInfo contact = new ContactInfo();
        contact.setContactId("7");
        contact.setTrimmedNumber("639175550101");

        NCEFavoritesServiceImpl.addFavorite("7", contact);
        NCEFavoritesServiceImpl.addFavorite("O'Neil", contact);

        List<String> ids = storedFavorites();
        assertEquals(2, ids.size());
        assertTrue(ids.contains("7"));
        assertTrue(ids.contains("O'Neil"));

        NCEFavoritesServiceImpl.removeFavorite("O'Neil");
        assertEquals(1, storedFavorites().size());

        NCEFavoritesServiceImpl.removeFavorite(null);
        assertEquals(0, storedFavorites().size());
    }
}
