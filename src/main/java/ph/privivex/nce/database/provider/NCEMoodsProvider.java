/*
 * Declares two routes on the moods table: a list ordered newest first by date, and an item path
 * taking a numeric id.
 */
package ph.privivex.nce.database.provider;

/**
 * Serves NCEPresenceContract.NCEMood: the contacts' moods.
 */
public class NCEMoodsProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.moods-db";

	public NCEMoodsProvider() {
		addRoute(AUTHORITY, "moods", "moods", "vnd.android.cursor.dir/vnd.ph.privivex.nce.mood",
				null, null, "date DESC", null);
		addRoute(AUTHORITY, "moods/#", "moods", "vnd.android.cursor.item/vnd.ph.privivex.nce.mood");
	}
}
