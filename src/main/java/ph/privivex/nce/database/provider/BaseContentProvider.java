/*
 * Gives subclasses a table-driven ContentProvider over NCEDatabase: each addRoute call registers a
 * URI pattern with a UriMatcher and stores a Route, and the match code is that route's position in
 * the list. query, update and delete look up the route, combine its fixed selection, plus an _id
 * test from the last path segment on item routes, with the caller's selection, then run on the
 * shared database. insert puts route defaults under the caller's values and answers a row URI
 * under the route's base path. Calls that add or change rows notify the requested URI and the
 * route's base URI.
 */
package ph.privivex.nce.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.database.NCEDatabase;

/**
 * Base of the app's providers: each URI path is a route onto one table of NCEDatabase, either the
 * whole table (dir) or one row by the last path segment (item), optionally narrowed by a fixed
 * selection. Every change is announced to the observers of the changed URI and of the routes'
 * base URIs.
 */
public abstract class BaseContentProvider extends ContentProvider {

	/**
	 * Thrown for a URI that no route of the provider serves.
	 */
	public static class IllegalContentUriException extends IllegalArgumentException {

		public IllegalContentUriException(Uri uri) {
			super("Unknown URI " + uri);
		}
	}

	/**
	 * One URI pattern's target. baseUri is the pattern without its trailing wildcard segment and
	 * is used for change notices and for the row URIs returned by insert.
	 */
	protected static final class Route {
		final String table;
		final String mimeType;
		final boolean item;
		final String selection;
		final String[] selectionArgs;
		final String defaultSortOrder;
		/**
		 * Column values placed under each inserted row; a caller's value for the same key replaces
		 * them.
		 */
		final ContentValues defaults;
		final Uri baseUri;

		Route(String table, String mimeType, boolean item, String selection, String[] selectionArgs,
			  String defaultSortOrder, ContentValues defaults, Uri baseUri) {
			this.table = table;
			this.mimeType = mimeType;
			this.item = item;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.defaultSortOrder = defaultSortOrder;
			this.defaults = defaults;
			this.baseUri = baseUri;
		}
	}

	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Route> routes = new ArrayList<Route>();

	/**
	 * Adds a route; the path may end in "#" or "*" for an item. Returns its match code.
	 */
	protected final int addRoute(String authority, String path, String table, String mimeType,
								 String selection, String[] selectionArgs, String defaultSortOrder,
								 ContentValues defaults) {
		// For example "messages/#" is an item route with base path "messages", while "messages" is
		// a dir route and keeps its path. An item path needs a '/' before the wildcard, since
		// lastIndexOf('/') returning -1 makes substring throw.
		boolean item = path.endsWith("#") || path.endsWith("*");
		String basePath = item ? path.substring(0, path.lastIndexOf('/')) : path;
		routes.add(new Route(table, mimeType, item, selection, selectionArgs, defaultSortOrder, defaults,
				Uri.parse("content://" + authority + "/" + basePath)));
		// The code is the route's list index, which route() relies on; routes are only appended,
		// so earlier codes stay valid.
		int code = routes.size() - 1;
		uriMatcher.addURI(authority, path, code);
		return code;
	}

	protected final int addRoute(String authority, String path, String table, String mimeType) {
		return addRoute(authority, path, table, mimeType, null, null, null, null);
	}

	protected final int match(Uri uri) {
		int code = uriMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalContentUriException(uri);
		}
		return code;
	}

	protected final Route route(Uri uri) {
		return routes.get(match(uri));
	}

	@Override
	public boolean onCreate() {
		NCEDatabase.init(getContext());
		return true;
	}

	protected SQLiteDatabase getDb() {
		return NCEDatabase.getWritableDb();
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Announces a change to the URI and, when it differs, to its route's base URI.
	 */
	protected void notifyChanged(Uri uri, Route route) {
		notifyChange(uri);
		if (!uri.equals(route.baseUri)) {
			notifyChange(route.baseUri);
		}
	}

	protected static String joinSelection(String first, String second) {
		if (TextUtils.isEmpty(first)) {
			return second;
		}
		if (TextUtils.isEmpty(second)) {
			return first;
		}
		// Parentheses keep an OR in either part from escaping the AND: "a=1 OR b=2" and "_id=?"
		// give "(a=1 OR b=2) AND (_id=?)".
		return "(" + first + ") AND (" + second + ")";
	}

	protected static String[] joinArgs(String[] first, String[] second) {
		if (first == null || first.length == 0) {
			return second;
		}
		if (second == null || second.length == 0) {
			return first;
		}
		// Arguments are joined in the same order as joinSelection's parts, first then second, so
		// each ? keeps its value.
		String[] args = new String[first.length + second.length];
		System.arraycopy(first, 0, args, 0, first.length);
		System.arraycopy(second, 0, args, first.length, second.length);
		return args;
	}

	/**
	 * The route's own selection, with the row id of an item route.
	 */
	protected String routeSelection(Uri uri, Route route) {
		// For a route "sms/#" with selection "hidden=0", the URI .../sms/42 gives "(hidden=0) AND
		// (_id=?)" with args ["42"], the route's own args coming before the id.
		return route.item ? joinSelection(route.selection, "_id=?") : route.selection;
	}

	protected String[] routeArgs(Uri uri, Route route) {
		return route.item ? joinArgs(route.selectionArgs, new String[]{uri.getLastPathSegment()}) : route.selectionArgs;
	}

	/**
	 * A "limit" query parameter caps the rows returned.
	 */
	protected static String limit(Uri uri) {
		String limit = uri.getQueryParameter("limit");
		// Only digits pass: "20" limits to 20 rows, while "20,5" or "-1" gives null and no limit.
		return limit != null && limit.matches("\\d+") ? limit : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route route = route(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(route.table);
		// Route parts go first in both the selection and the args, so the caller's ? placeholders
		// take the caller's args; an empty sortOrder falls back to the route's default.
		Cursor cursor = builder.query(getDb(), projection, joinSelection(routeSelection(uri, route), selection),
				joinArgs(routeArgs(uri, route), selectionArgs), null, null,
				TextUtils.isEmpty(sortOrder) ? route.defaultSortOrder : sortOrder, limit(uri));
		if (cursor != null) {
			// Lets the cursor's content observers fire when notifyChange is later called for this
			// URI.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return route(uri).mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route route = route(uri);
		ContentValues row = new ContentValues();
		if (route.defaults != null) {
			row.putAll(route.defaults);
		}
		if (values != null) {
			row.putAll(values);
		}
		// Passing "_id" as the null-column hack lets an insert with no values at all still add a
		// row.
		long id = getDb().insert(route.table, "_id", row);
		// SQLiteDatabase.insert reports failure as -1; then no URI is returned and no observer is
		// notified.
		if (id < 0) {
			return null;
		}
		// Built on the base URI, so an insert through an item URI still answers base/newId rather
		// than the item URI it was sent to.
		Uri rowUri = ContentUris.withAppendedId(route.baseUri, id);
		notifyChanged(uri, route);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = route(uri);
		int count = getDb().update(route.table, values, joinSelection(routeSelection(uri, route), selection),
				joinArgs(routeArgs(uri, route), selectionArgs));
		// No notice when no row matched.
		if (count > 0) {
			notifyChanged(uri, route);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = route(uri);
		int count = getDb().delete(route.table, joinSelection(routeSelection(uri, route), selection),
				joinArgs(routeArgs(uri, route), selectionArgs));
		if (count > 0) {
			notifyChanged(uri, route);
		}
		return count;
	}
}
