/*
 * Declares the content paths of the contacts authority and nothing else: seven tables each get a
 * list path under contacts/ and an item path, and every route carries a MIME type made from DIR or
 * ITEM plus a table suffix. The inherited provider methods serve these routes.
 */
package ph.privivex.nce.database.provider;

/**
 * Serves NCEContactsContract.Contacts: the app's contacts, the own profile, moods, presence, new
 * sign-ups, favourites and frequents.
 */
public class NCEContactsProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.contacts";

	/**
	 * Prefix for list results; DIR + "contact" gives
	 * vnd.android.cursor.dir/vnd.ph.privivex.nce.contact.
	 */
	private static final String DIR = "vnd.android.cursor.dir/vnd.ph.privivex.nce.";
	private static final String ITEM = "vnd.android.cursor.item/vnd.ph.privivex.nce.";

	public NCEContactsProvider() {
		addRoute(AUTHORITY, "contacts", "nce_contacts", DIR + "contact");
		// The # segment matches digits only, so contacts/profile is not taken by this route and
		// reaches the profile route below.
		addRoute(AUTHORITY, "contacts/#", "nce_contacts", ITEM + "contact");
		addRoute(AUTHORITY, "contacts/profile", "profile", DIR + "profile");
		addRoute(AUTHORITY, "contacts/profile/#", "profile", ITEM + "profile");
		addRoute(AUTHORITY, "contacts/mood", "moods", DIR + "mood");
		addRoute(AUTHORITY, "contacts/mood/#", "moods", ITEM + "mood");
		addRoute(AUTHORITY, "contacts/presence", "presence_table", DIR + "presence");
		addRoute(AUTHORITY, "contacts/presence/#", "presence_table", ITEM + "presence");
		addRoute(AUTHORITY, "contacts/new_sign_up", "new_sign_up", DIR + "new_sign_up");
		addRoute(AUTHORITY, "contacts/new_sign_up/#", "new_sign_up", ITEM + "new_sign_up");
		addRoute(AUTHORITY, "contacts/favorite", "favorites", DIR + "favorite");
		// Unlike the other item paths, * accepts any text segment, not only a numeric id.
		addRoute(AUTHORITY, "contacts/favorite/*", "favorites", ITEM + "favorite");
		addRoute(AUTHORITY, "contacts/frequent", "frequents", DIR + "frequent");
		addRoute(AUTHORITY, "contacts/frequent/#", "frequents", ITEM + "frequent");
	}
}
