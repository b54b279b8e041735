/*
 * Declares two routes on the mood_messages table: a list path ordered newest first by date, and an
 * item path taking a numeric id.
 */
package ph.privivex.nce.database.provider;

/**
 * Serves NCEMoodMessageDBModel.Mood: mood messages by mood id and uuid.
 */
public class NCEMoodMessageProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.mood-messages-db";

	public NCEMoodMessageProvider() {
		addRoute(AUTHORITY, "moods", "mood_messages", "vnd.android.cursor.dir/vnd.ph.privivex.nce.mood_message",
				null, null, "date DESC", null);
		addRoute(AUTHORITY, "moods/#", "mood_messages", "vnd.android.cursor.item/vnd.ph.privivex.nce.mood_message");
	}
}
