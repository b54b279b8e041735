/*
 * Keeps favorite contacts in two places at once: ContactManager's in-memory favoriteContacts map
 * and the Favorites store, changing both in each static add or remove. A single instance wraps the
 * application's ContentResolver. initialize must run before getInstance returns anything but null.
 * deleteFavorites goes through that resolver instead, removing data rows by mime type and id.
 */
package ph.privivex.nce.client.service.impl;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.DatabaseUtils;

import java.util.Iterator;
import java.util.List;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.database.Favorites;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.sync.contacts.ContactManager;

public class NCEFavoritesServiceImpl extends AsyncQueryHandler
{

    private static NCEFavoritesServiceImpl instance;
    private static final String simpleName = NCEFavoritesServiceImpl.class.getSimpleName();
    private final ContentResolver resolver;

    private NCEFavoritesServiceImpl(ContentResolver contentresolver)
    {
        super(contentresolver);
        resolver = contentresolver;
    }

    public static void initialize()
    {
        // Only the first call creates the instance, so later calls keep the first resolver.
        if(instance == null)
        {
            instance = new NCEFavoritesServiceImpl(VoopeeApplication.getResolver());
        }
    }

    public static NCEFavoritesServiceImpl getInstance()
    {
        return instance;
    }

    public static void addFavorite(String userId, ContactInfo contactInfo)
    {
        // A repeated userId replaces the map's earlier ContactInfo.
        ContactManager.getInstance().favoriteContacts.put(userId, contactInfo);
        Favorites.add(userId);
    }

    // A null id removes all favorites.
    public static void removeFavorite(String s)
    {
        if(s == null)
        {
            ContactManager.getInstance().favoriteContacts.clear();
            Favorites.delete(null);
        } else
        {
            ContactManager.getInstance().favoriteContacts.remove(s);
            // The id is quoted as an SQL literal, so a quote inside it stays data; o'k becomes
            // 'o''k' in the where clause.
            Favorites.delete((new StringBuilder("_id=")).append(DatabaseUtils.sqlEscapeString(s)).toString());
        }

    }

    /**
     * Takes the same steps as removeFavorite, null case included.
     */
    public static void removeFavoriteEntry(String s)
    {
        if(s == null)
        {
            ContactManager.getInstance().favoriteContacts.clear();
            Favorites.delete(null);
        } else
        {
            ContactManager.getInstance().favoriteContacts.remove(s);
            Favorites.delete((new StringBuilder("_id=")).append(DatabaseUtils.sqlEscapeString(s)).toString());
        }
    }

    /**
     * Works only on the resolver's data rows and leaves favoriteContacts as it was.
     */
    public final void deleteFavorites(List<String> list)
    {

        String favoriteId;
        // The delete sits in the loop's update clause, so it runs after the body assigns favoriteId: one
        // delete per id, matching this mime type with data2 equal to the id. An empty list deletes
        // nothing.
        for(Iterator iterator = list.iterator(); iterator.hasNext(); resolver.delete(NCEContactsDBModel.NCEFavoritesDBModel.dataUri, "mimetype =? AND data2 =? ", new String[] {
                    NCEContactsDBModel.NCEFavoritesDBModel.favoriteMimeType, favoriteId
                }))
        
        {
            favoriteId = (String)iterator.next();
        }


    }
}
