/*
 * Records recently used emoticons and stickers as rows of name, date and type in one table, and
 * reads them back as cursors for the recent lists. Stickers and emoticons may be stored as Gson
 * JSON, or stickers as a plain name or id and emoticons as plain text. The matching fromJson
 * methods turn the stored JSON back into objects. Every date is the device clock plus the offset
 * from Common, so ordering follows that adjusted time. Reads and deletes select stickers and
 * emoticons by excluding the other type.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ehorizon.com.data.database.entity.local.StickersEntity;

import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.stickers.Sticker;
import ph.privivex.nce.utils.Common;

public class RecentEmoticonsTable {
	/**
	 * Holds the last cursor that getRecentEmoticons returned; it is shared static state, so the
	 * next call replaces it.
	 */
	static Cursor recentEmoticonsCursor;
	/**
	 * Created on first use by whichever method needs it, then reused by all of them.
	 */
	private static Gson gson = null;
	/**
	 * Carries the generic type that Gson needs to rebuild an Emoticon from the stored JSON.
	 */
	private static TypeToken<Emoticon> emoticonType = new TypeToken<Emoticon>() {
	};
	private static TypeToken<Sticker> stickerType = new TypeToken<Sticker>() {
	};
	private static TypeToken<StickersEntity> stickerEntity = new TypeToken<StickersEntity>() {
	};

	public static void addRecentSticker(Sticker sticker) {
		if (gson == null) {
			gson = new Gson();
		}
		String jsonRecent = gson.toJson(sticker);
		// Stored under the type "Stickers", which getRecentEmoticons excludes and
		// getRecentStickers includes.
		insertRecent(jsonRecent, System.currentTimeMillis() + Common.getInstance().getTimeOffset(), "Stickers");
	}

	public static void addRecentStickerName(String StickerName) {
		insertRecent(StickerName, System.currentTimeMillis() + Common.getInstance().getTimeOffset(), "Stickers");
	}

	public static void addRecentStickerId(String StickerName) {
		insertRecent(StickerName, System.currentTimeMillis() + Common.getInstance().getTimeOffset(), "Stickers");
	}

	public static Sticker stickerFromJson(String json) {
		if (gson == null) {
			gson = new Gson();
		}
		return gson.fromJson(json, stickerType.getType());
	}

	public static void addRecentEmoticon(Emoticon emoticon) {
		if (gson == null) {
			gson = new Gson();
		}
		String jsonRecent = gson.toJson(emoticon);
		insertRecent(jsonRecent, System.currentTimeMillis() + Common.getInstance().getTimeOffset(), "Emoticons");

	}

	/**
	 * Writes the same three columns as insertRecent, but stores the text as given rather than as
	 * JSON.
	 */
	public static void addRecentEmoticonText(CharSequence textEmoticon) {
		ContentValues values = new ContentValues();
		values.put("name", textEmoticon.toString());
		values.put("date", System.currentTimeMillis() + Common.getInstance().getTimeOffset());
		values.put("type", "Emoticons");
		NCEDatabase.getWritableDb().insert("recentsEmoticonsTable", null, values);
	}

	public static Emoticon emoticonFromJson(String json) {
		if (gson == null) {
			gson = new Gson();
		}
		return gson.fromJson(json, emoticonType.getType());
	}

	private static void insertRecent(String value, long date, String type) {
		ContentValues values = new ContentValues();
		values.put("name", value);
		values.put("date", date);
		values.put("type", type);
		NCEDatabase.getWritableDb().insert("recentsEmoticonsTable", null, values);
	}

	public static Cursor getRecentEmoticons() {
		// Grouping by name shows repeated picks of one name as one row, and the limit of 30 counts
		// those grouped rows; rows of any type other than "Stickers" are listed.
		recentEmoticonsCursor = NCEDatabase.getReadableDb().query("recentsEmoticonsTable", null,
				"type!=?", new String[]{"Stickers"},
				"name", null, "date DESC LIMIT 30");
		return recentEmoticonsCursor;
	}

	public static Cursor getRecentStickers() {
		// Excludes only "Emoticons", so any other type counts as a sticker here, up to 20 grouped
		// rows.
		return NCEDatabase.getReadableDb().query("recentsEmoticonsTable", null,
				"type!=?", new String[]{"Emoticons"},
				"name", null, "date DESC LIMIT 20");
	}

	public static void deleteRecentByType(String type) {
		try {
			NCEDatabase.getWritableDb().delete("recentsEmoticonsTable", "type=?", new String[]{type});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteRecentStickers() {
		try {

			// Uses the same type test as getRecentStickers, so it removes exactly the rows that
			// list could show.
			NCEDatabase.getWritableDb().delete("recentsEmoticonsTable", "type!=?", new String[]{"Emoticons"});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void clearRecentEmoticons() {
		try {
			NCEDatabase.getWritableDb().delete("recentsEmoticonsTable", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteRecentStickerByName(String name) {
		try {
			// The type test keeps an emoticon row with the same name, so only the sticker side is
			// removed.
			String selection = "name=?" + " AND " + "type!=?";
			String[] whereArgs = {name, "Emoticons"};
			NCEDatabase.getWritableDb().delete("recentsEmoticonsTable", selection, whereArgs);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}
}
