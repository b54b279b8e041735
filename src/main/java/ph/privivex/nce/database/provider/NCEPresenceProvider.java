/*
 * Declares a list and an item route on the presence table; the short addRoute form used here
 * supplies no default sort order, selection or values.
 */
package ph.privivex.nce.database.provider;

/**
 * Serves NCEPresenceContract.NCEPresence: the contacts' presence, numbers and moods.
 */
public class NCEPresenceProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.presence-db";

	public NCEPresenceProvider() {
		addRoute(AUTHORITY, "presence", "presence", "vnd.android.cursor.dir/vnd.ph.privivex.nce.presence");
		addRoute(AUTHORITY, "presence/#", "presence", "vnd.android.cursor.item/vnd.ph.privivex.nce.presence");
	}
}
