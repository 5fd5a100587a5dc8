/*
 * Reads a prebuilt SQLite file of guide content (languages, general texts, routes, spots, events,
 * POIs, categories, and their images and audio) and turns its rows into data objects. Public
 * getters open the database on demand, run a query, and pass each row to a private read…FromCursor
 * method. That method issues further queries through small cursor helpers for images, audio and
 * localized texts. Every cursor helper reopens the shared myDataBase handle when it is null or
 * closed, so the getters need no set call order even after one has closed it. Localized texts come
 * from a UNION ALL query that prefers the code from Util.getLanguageCode and otherwise falls back
 * to the default language, and stored file names become URIs through Util.filenameToUri.
 */
package mobi.evraren.guideu.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.Gson;

import ee.mobi.scrolls.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.GeneralInfo;
import mobi.evraren.guideu.data.Language;
import mobi.evraren.guideu.data.LayerInfo;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.loader.CategoriesLoader;
import mobi.evraren.guideu.util.Util;

/**
 * Subclasses SQLiteOpenHelper with version 1, but reads through its own myDataBase handle, which
 * openDataBase opens by path; close() shuts both.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Table names used by the queries below; they must match the schema of the file on disk, since
	 * onCreate creates nothing.
	 */
	private static final String TABLE_OBJECT_TYPES = "object_types";
	private static final String TABLE_OBJECTS = "objects";
	private static final String TABLE_OBJECT_IMAGES = "object_images";
	private static final String TABLE_OBJECT_AUDIOS = "object_audios";
	private static final String TABLE_OBJECT_LANGUAGES = "object_languages";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_LANGUAGES = "languages";
	private static final String TABLE_CATEGORIES_LANGUAGES = "category_languages";
	private static final String TABLE_ROUTES = "routes";
	private static final String TABLE_ROUTE_LANGUAGES = "route_languages";
	private static final String TABLE_ROUTE_OBJECTS = "route_objects";
	private static final String TABLE_ROUTE_IMAGES = "route_images";
	private static final String TABLE_GENERAL_TEXTS = "general_texts";
	private static final String TABLE_GENERAL_TEXT_LANGUAGES = "general_text_languages";
	private static final String TABLE_GENERAL_TEXT_IMAGES = "general_text_images";

	/**
	 * File name passed both to the helper and to Util.getDbPath, which yields the full path that
	 * openDataBase opens.
	 */
	private static final String DB_NAME = "data.sqlite";
	/**
	 * Tables whose filename column getAllResources collects; adding an image table here adds its
	 * files to that list.
	 */
	private static final String[] IMAGE_RESOURCE_TABLES = {TABLE_OBJECT_IMAGES, TABLE_ROUTE_IMAGES, TABLE_GENERAL_TEXT_IMAGES};
	/**
	 * Single handle shared by all methods; it is set by openDataBase and closed by close(), which
	 * most list getters call before returning.
	 */
	private SQLiteDatabase myDataBase;
	/**
	 * Static, so each new helper overwrites the path for all instances; only openDataBase reads
	 * it.
	 */
	private static String dbFullPath;
	private Log log = Log.getInstance(DatabaseHelper.class);
	/**
	 * Used for the language code, file-name-to-URI conversion and the fallback category name
	 * string.
	 */
	private Context context;

	public DatabaseHelper(Context context) {
		// Version 1 with a null cursor factory; the helper's create and upgrade callbacks stay
		// idle because no method here asks the helper for a database.
		super(context, DB_NAME, null, 1);
		dbFullPath = Util.getDbPath(context, DB_NAME);
		this.context = context;
		log.d("Database bath: " + dbFullPath);
	}

	/**
	 * Opens the file by path in read-write mode, with NO_LOCALIZED_COLLATORS so no locale metadata
	 * table is needed, and returns true on success. An SQLiteException is caught and reported only
	 * as false, and in that case myDataBase keeps its earlier value because the assignment never
	 * happens.
	 */
	public boolean openDataBase() {
		boolean checkDB = false;
		try {
			myDataBase = SQLiteDatabase.openDatabase(dbFullPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			checkDB = true;
		} catch (SQLiteException e) {}
		return checkDB;
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null) myDataBase.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Returns one Language per languages row, carrying iso, id and is_default, in the table's
	 * natural order, then closes the database; an empty table gives an empty list.
	 */
	public List<Language> getAllLanguages() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<Language> result = new ArrayList<Language>();
		Cursor cursor = myDataBase.query(TABLE_LANGUAGES, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Language language = new Language(cursor.getString(cursor.getColumnIndex("iso")), 
						cursor.getInt(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("is_default")));
				result.add(language);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Builds GeneralInfo from two localized texts, the rows coded general_data and operative_data,
	 * plus every general text image as a URI. Unlike the list getters, it leaves the database
	 * open.
	 */
	public GeneralInfo getGeneralInfo() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		GeneralInfo generalInfo = new GeneralInfo();

		String langCode = Util.getLanguageCode(context);
		// Text in the requested language, falling back to the default language
		String[] selectionArgs = {langCode, "general_data", "general_data"};
		// The first branch yields the row for the requested iso, and the inner second branch lists
		// every translation of the code with is_default rows first; LIMIT 1 keeps the first row of
		// the union. Example: translations exist in et (default) and en, and de is requested; the
		// first branch is empty, so the et row is returned. The three arguments fill the three
		// placeholders in order: iso, code, code.
		String query = "SELECT * FROM(\nSELECT * FROM " +
				TABLE_GENERAL_TEXTS +
				" gt, " + 
				TABLE_GENERAL_TEXT_LANGUAGES +
				" gtl, " + 
				TABLE_LANGUAGES +
				" l WHERE l.iso = ? AND gtl.general_text_id = gt.id AND gt.code = ? AND gtl.language_id = l.id\nUNION ALL\nSELECT * FROM (SELECT * FROM " +
				TABLE_GENERAL_TEXTS +
				" gt, " + 
				TABLE_GENERAL_TEXT_LANGUAGES +
				" gtl, " + 
				TABLE_LANGUAGES +
				" l WHERE gtl.general_text_id = gt.id AND gt.code = ? AND gtl.language_id = l.id ORDER BY l.is_default DESC) \n) LIMIT 1;";
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);

		// When the code has no translation at all, the texts stay unset on GeneralInfo.
		if (cursor.moveToFirst()) {
			String texts = cursor.getString(cursor.getColumnIndex("content"));
			generalInfo.setTexts(texts);
		}

		cursor.close();


		// Same fallback query for the operative_data code, with the arguments rebound in the same
		// iso, code, code order.
		selectionArgs = new String[] {langCode, "operative_data", "operative_data"};
		query = "SELECT * FROM(\nSELECT * FROM " +
				TABLE_GENERAL_TEXTS +
				" gt, " + 
				TABLE_GENERAL_TEXT_LANGUAGES +
				" gtl, " + 
				TABLE_LANGUAGES +
				" l WHERE l.iso = ? AND gtl.general_text_id = gt.id AND gt.code = ? AND gtl.language_id = l.id\nUNION ALL\nSELECT * FROM (SELECT * FROM " +
				TABLE_GENERAL_TEXTS +
				" gt, " + 
				TABLE_GENERAL_TEXT_LANGUAGES +
				" gtl, " + 
				TABLE_LANGUAGES +
				" l WHERE gtl.general_text_id = gt.id AND gt.code = ? AND gtl.language_id = l.id ORDER BY l.is_default DESC) \n) LIMIT 1;";
		cursor = myDataBase.rawQuery(query, selectionArgs);

		if (cursor.moveToFirst()) {
			String operativeData = cursor.getString(cursor.getColumnIndex("content"));
			generalInfo.setOperativeData(operativeData);
		}

		cursor.close();

		// Every row of the general text images table is added, with no ordering and no link to a
		// particular text.
		cursor = myDataBase.query(TABLE_GENERAL_TEXT_IMAGES, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String image = cursor.getString(cursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, image);
				generalInfo.addImage(uri);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return generalInfo;
	}

	/**
	 * Loads every route with its localized texts, images and spots, then closes the database. Each
	 * route triggers several further queries, plus one per route object, so the cost grows with
	 * routes times spots.
	 */
	public List<Route> getAllRoutes() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<Route> result = new ArrayList<Route>();
		Cursor cursor = myDataBase.query(TABLE_ROUTES, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Route route = readRouteFromCursor(cursor, Util.getLanguageCode(context), true);
				result.add(route);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Reads the route columns from the current row, then attaches the first row from
	 * getRouteTextsCursor, the images in display_order and, when getSpots is true, the spots in
	 * route order. The cursor must sit on a row with the routes columns, which getRoutesForSpot
	 * ensures by selecting r.*.
	 */
	private Route readRouteFromCursor(Cursor cursor, String languageCode, boolean getSpots) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		String lineColor = cursor.getString(cursor.getColumnIndex("line_color"));
		int distance = cursor.getInt(cursor.getColumnIndex("distance"));
		int hours = cursor.getInt(cursor.getColumnIndex("travel_time_hours"));
		int minutes = cursor.getInt(cursor.getColumnIndex("travel_time_minutes"));
		String geometry = cursor.getString(cursor.getColumnIndex("geom"));
		Route route = new Route(id, lineColor, distance, hours, minutes, geometry);

		Cursor textsCursor = getRouteTextsCursor(id, languageCode);
		// Without any translation the route keeps no name or description.
		if (textsCursor.moveToFirst()) {
			String name = textsCursor.getString(textsCursor.getColumnIndex("name"));
			String description = textsCursor.getString(textsCursor.getColumnIndex("description"));
			route.setTexts(name, description);
		}
		textsCursor.close();

		Cursor imagesCursor = getRouteImagesCursor(id);
		if (imagesCursor.moveToFirst()) {
			while (!imagesCursor.isAfterLast()) {
				String image = imagesCursor.getString(imagesCursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, image);
				route.addImage(uri);
				imagesCursor.moveToNext();
			}
		}
		imagesCursor.close();

		if (getSpots) {
			Cursor routeSpotsCursor = getRouteSpotsCursor(id);
			if (routeSpotsCursor.moveToFirst()) {
				while (!routeSpotsCursor.isAfterLast()) {
					int spotId = routeSpotsCursor.getInt(routeSpotsCursor.getColumnIndex("object_id"));
					// Objects that are not of type spot make getSpotById return null and are left
					// out, so a route can hold fewer spots than it has route_objects rows.
					Spot spot = getSpotById(spotId);
					if (spot != null) route.addSpot(spot);
					routeSpotsCursor.moveToNext();
				}
			}
			routeSpotsCursor.close();
		}
		return route;
	}

	/**
	 * Returns only object_id for the route's entries, in display_order; joining objects drops
	 * entries whose object row does not exist. The id is built from an int, so the concatenated
	 * condition holds only digits and an optional sign.
	 */
	private Cursor getRouteSpotsCursor(int id) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ROUTE_OBJECTS + " ro, " + TABLE_OBJECTS + " o");
		String where = "ro.route_id = " + String.valueOf(id) + " AND o.id = ro.object_id";
		queryBuilder.appendWhere(where);
		return queryBuilder.query(myDataBase, 
				new String[] {"ro.object_id"}, 
				null, 
				null, 
				null, 
				null, 
				"ro.display_order ASC");
	}

	/**
	 * Images of one route, ordered by display_order, for readRouteFromCursor.
	 */
	private Cursor getRouteImagesCursor(int id) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		return myDataBase.query(TABLE_ROUTE_IMAGES, 
				null,
				"route_id = ?",
				new String[] {String.valueOf(id)},
				null,
				null,
				"display_order ASC");
	}

	/**
	 * Same fallback pattern as the general texts. The arguments are id, language code, id,
	 * matching the three placeholders in order, and no row comes back when the route has no
	 * translation.
	 */
	private Cursor getRouteTextsCursor(int id, String languageCode) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		String query = 
				"SELECT * FROM(\n" +
				"SELECT * FROM " + 
				TABLE_ROUTE_LANGUAGES + 
				" rl, " + 
				TABLE_LANGUAGES + 
				" l WHERE rl.language_id = l.id AND rl.route_id = ? AND l.iso= ?\n" +
				"UNION ALL\n" +
				"SELECT * FROM (SELECT * FROM " + 
				TABLE_ROUTE_LANGUAGES + 
				" rl, " + 
				TABLE_LANGUAGES + 
				" l WHERE rl.language_id = l.id AND rl.route_id = ? ORDER BY l.is_default DESC) \n" +
				") LIMIT 1;";
		return myDataBase.rawQuery(query, new String[] {String.valueOf(id), languageCode,String.valueOf(id)});
	}

	/**
	 * Returns the object with this id only when its type code is spot, or null otherwise. It does
	 * not close the database, so readRouteFromCursor can call it once per route object while the
	 * outer routes cursor is still open.
	 */
	public Spot getSpotById(int id) {
		Spot spot = null;
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECTS + " o, " + TABLE_OBJECT_TYPES + " ot" );
		String where = "ot.code = \"spot\" AND o.object_type_id = ot.id AND o.id = " + String.valueOf(id);
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"o.*"}, 
				null, 
				null,
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			String language = Util.getLanguageCode(context);
			spot = readSpotFromCursor(cursor, language);
		} 
		cursor.close();

		return spot;
	}

	/**
	 * Every object of type spot, each read in full with images, audio and texts, after which the
	 * database is closed.
	 */
	public List<Spot> getAllSpots() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		List<Spot> result = new ArrayList<Spot>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECTS + " o, " + TABLE_OBJECT_TYPES + " ot" );
		String where = "ot.code = ? AND o.object_type_id = ot.id";
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"o.*"}, 
				null, 
				new String[] {"spot"}, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String language = Util.getLanguageCode(context);
				Spot spot = readSpotFromCursor(cursor, language);
				result.add(spot);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Routes that contain the spot through route_objects, each read with all of its spots. A route
	 * that lists the same object twice appears twice in the result.
	 */
	public List<Route> getRoutesForSpot(int spotId) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<Route> result = new ArrayList<Route>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ROUTES + " r, " + TABLE_ROUTE_OBJECTS + " ro");
		String where = "ro.object_id = ? AND r.id = ro.route_id";
		queryBuilder.appendWhere(where);

		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"r.*"}, 
				null, 
				new String[] {String.valueOf(spotId)},
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Route route = readRouteFromCursor(cursor, Util.getLanguageCode(context), true);
				result.add(route);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Spot-type objects of the route in display_order; route objects of other types are removed by
	 * the type join. Rows are read straight from this one joined query rather than through
	 * getSpotById per object.
	 */
	public List<Spot> getSpotsForRoute(int routeId) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<Spot> result = new ArrayList<Spot>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECTS + " o, " + TABLE_OBJECT_TYPES + " ot, " + TABLE_ROUTE_OBJECTS + " ro" );
		String where = "ot.code = ? AND o.object_type_id = ot.id AND ro.route_id = ? AND o.id = ro.object_id";
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"o.*"}, 
				null, 
				new String[] {"spot", String.valueOf(routeId)},
				null, 
				null, 
				"ro.display_order ASC");

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Spot spot = readSpotFromCursor(cursor, Util.getLanguageCode(context));
				result.add(spot);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Needs a cursor positioned on an objects row (o.*). Adds images in display_order, then every
	 * audio file with the iso of its language, then the name and description from the first text
	 * row for the language.
	 */
	private Spot readSpotFromCursor(Cursor cursor, String language) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		int isMustSee = cursor.getInt(cursor.getColumnIndex("is_must_see"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String openDateTime = cursor.getString(cursor.getColumnIndex("open_datetime"));
		String infoFieldsString = cursor.getString(cursor.getColumnIndex("info_fields"));
		String geom = cursor.getString(cursor.getColumnIndex("geom"));

		Spot spot = new Spot(id, isMustSee, address, openDateTime, infoFieldsString, geom);

		/*
		 * Get images
		 */

		Cursor imagesCursor = getObjectImagesCursor(id);
		if (imagesCursor.moveToFirst()) {
			while (!imagesCursor.isAfterLast()) {
				String image = imagesCursor.getString(imagesCursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, image);
				spot.addImage(uri);
				imagesCursor.moveToNext();
			}
		}
		imagesCursor.close();

		/*
		 * Get audio
		 */

		Cursor audioCursor = getObjectAudioCursor(id);
		if (audioCursor.moveToFirst()) {
			while (!audioCursor.isAfterLast()) {
				String filename = audioCursor.getString(audioCursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, filename);
				String iso = audioCursor.getString(audioCursor.getColumnIndex("iso"));
				spot.addAudio(uri, iso);
				audioCursor.moveToNext();
			}
		}
		audioCursor.close();

		/*
		 * Get texts
		 */

		Cursor textsCursor = getObjectTextsCursor(id, language);
		if (textsCursor.moveToFirst()) {
			String name = textsCursor.getString(textsCursor.getColumnIndex("name"));
			String description = textsCursor.getString(textsCursor.getColumnIndex("description"));
			spot.setTexts(name, description);
		}
		textsCursor.close();
		return spot;
	}

	/**
	 * Shared by spots, events and POIs: returns the translation for the language if one exists,
	 * otherwise a default-language one first; no row comes back when the object has no
	 * translations.
	 */
	private Cursor getObjectTextsCursor(int id, String language) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		String query = 
				"SELECT * FROM(\n" +
				"SELECT * FROM " + 
				TABLE_OBJECT_LANGUAGES + 
				" ol, " + 
				TABLE_LANGUAGES + 
				" l WHERE ol.language_id = l.id AND ol.object_id = ? AND l.iso= ?\n" +
				"UNION ALL\n" +
				"SELECT * FROM (SELECT * FROM " + 
				TABLE_OBJECT_LANGUAGES + 
				" ol, " + 
				TABLE_LANGUAGES + 
				" l WHERE ol.language_id = l.id AND ol.object_id = ? ORDER BY l.is_default DESC) \n" +
				") LIMIT 1;";
		return myDataBase.rawQuery(query, new String[] {String.valueOf(id), language,String.valueOf(id)});
	}

	/**
	 * Same fallback pattern for category names; readCategoryFromCursor substitutes a resource
	 * string when this returns no row.
	 */
	private Cursor getCategoryTextCursor(int id, String language) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		String query = 
				"SELECT * FROM(\n" +
				"SELECT * FROM " + 
				TABLE_CATEGORIES_LANGUAGES + 
				" cl, " + 
				TABLE_LANGUAGES + 
				" l WHERE cl.language_id = l.id AND cl.category_id = ? AND l.iso= ?\n" +
				"UNION ALL\n" +
				"SELECT * FROM (SELECT * FROM " + 
				TABLE_CATEGORIES_LANGUAGES + 
				" cl, " + 
				TABLE_LANGUAGES + 
				" l WHERE cl.language_id = l.id AND cl.category_id = ? ORDER BY l.is_default DESC) \n" +
				") LIMIT 1;";
		return myDataBase.rawQuery(query, new String[] {String.valueOf(id), language,String.valueOf(id)});
	}

	/**
	 * Images of one object in display_order, used by the spot, event and POI readers alike.
	 */
	private Cursor getObjectImagesCursor(int id) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		return myDataBase.query(TABLE_OBJECT_IMAGES,
				null,
				"object_id = ?",
				new String[] {String.valueOf(id)},
				null,
				null,
				"display_order ASC");
	}

	/**
	 * Joins languages so each audio row carries its language's iso. Audio in every language is
	 * returned, not only the current one, and the rows come in no set order.
	 */
	private Cursor getObjectAudioCursor(int id) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECT_AUDIOS + " oa, " + TABLE_LANGUAGES + " l");
		String where = "oa.object_id = ? AND l.id = oa.language_id";
		queryBuilder.appendWhere(where);
		return queryBuilder.query(myDataBase, 
				null, 
				null, 
				new String[] {String.valueOf(id)}, 
				null, 
				null, 
				null);
	}

	/**
	 * Objects of type event, joined to their category to add its icon column; an event whose
	 * category_id has no categories row is excluded by the join. The database is closed
	 * afterwards.
	 */
	public List<Event> getAllEvents() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<Event> result = new ArrayList<Event>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECTS + " o, " + TABLE_OBJECT_TYPES + " ot, " + TABLE_CATEGORIES + " c");
		String where = "ot.code = ? AND o.object_type_id = ot.id AND o.category_id = c.id";
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"o.*, c.icon"}, 
				null, 
				new String[] {"event"}, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Event event = readEventFromCursor(cursor);
				result.add(event);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Works like readSpotFromCursor but also reads category_id and icon, which the caller's
	 * projection must include; it loads no audio.
	 */
	private Event readEventFromCursor(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		int isMustSee = cursor.getInt(cursor.getColumnIndex("is_must_see"));
		int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String openDateTime = cursor.getString(cursor.getColumnIndex("open_datetime"));
		String infoFieldsString = cursor.getString(cursor.getColumnIndex("info_fields"));
		String geom = cursor.getString(cursor.getColumnIndex("geom"));
		String categoryIcon = cursor.getString(cursor.getColumnIndex("icon"));

		Event event = new Event(id, isMustSee, address, openDateTime, infoFieldsString, geom, categoryId, categoryIcon);

		Cursor imagesCursor = getObjectImagesCursor(id);
		if (imagesCursor.moveToFirst()) {
			while (!imagesCursor.isAfterLast()) {
				String image = imagesCursor.getString(imagesCursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, image);
				event.addImage(uri);
				imagesCursor.moveToNext();
			}
		}
		imagesCursor.close();

		Cursor textsCursor = getObjectTextsCursor(id, Util.getLanguageCode(context));
		if (textsCursor.moveToFirst()) {
			String name = textsCursor.getString(textsCursor.getColumnIndex("name"));
			String description = textsCursor.getString(textsCursor.getColumnIndex("description"));
			event.setTexts(name, description);
		}
		textsCursor.close();
		return event;
	}

	/**
	 * Returns top-level categories whose is_event_category equals filterCategoryType, each with
	 * its direct children, after two passes over one cursor ordered by display_order. Example:
	 * with row 1 (parent 0, flag 0), row 5 (parent 1, flag 1) and filter 0, the result is category
	 * 1 with child 5, because children are not checked against the filter. The returned list
	 * follows HashMap order, not display_order, and the database stays open.
	 */
	public List<Category> getCategories(int filterCategoryType) {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		HashMap<Integer, Category> result = new HashMap<Integer, Category>();

		String language = Util.getLanguageCode(context);
		Cursor cursor = myDataBase.query(TABLE_CATEGORIES, null, null, null, null, null, "display_order ASC");
		if (cursor.moveToFirst()) {
			// First pass collects top-level categories, second pass attaches their children
			while(!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
				int eventCat = cursor.getInt(cursor.getColumnIndex("is_event_category"));
				if (eventCat == filterCategoryType) {
					if (parentId == 0) {
						Category parentCategory = readCategoryFromCursor(cursor, id, parentId, language);
						result.put(id, parentCategory);
					} 
				}
				cursor.moveToNext();
			}
			// Rewinding lets the second pass see every row, including children listed before their
			// parent.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
				if (parentId != 0) {
					// Only top-level ids are keys, so a category whose parent is itself a child is
					// skipped.
					if (result.containsKey(new Integer(parentId))) {
						Category parentCategory = result.get(parentId);
						Category category = readCategoryFromCursor(cursor, id, parentId, language);
						parentCategory.addChild(category);
					}
				}
				cursor.moveToNext();
			}
		}

		cursor.close();
		return new ArrayList<Category>(result.values());
	}

	/**
	 * The name comes from the localized category text and falls back to the text_unknown string;
	 * the icon column of the current categories row becomes a URI.
	 */
	private Category readCategoryFromCursor(Cursor cursor, int id, int parentId, String language) {
		String name = context.getString(R.string.text_unknown);
		Cursor catTextCursor = getCategoryTextCursor(id, language);
		if (catTextCursor.moveToFirst()) {
			name = catTextCursor.getString(catTextCursor.getColumnIndex("name"));
		}
		catTextCursor.close();
		String iconPath = cursor.getString(cursor.getColumnIndex("icon"));
		String icon = Util.filenameToUri(context, iconPath);
		return new Category(id, parentId, name, icon);
	}

	/**
	 * Objects of type poi, joined to their category for its icon, each read with images and texts;
	 * the database is closed before returning.
	 */
	public List<POI> getAllPOIs() {

		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		List<POI> result = new ArrayList<POI>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_OBJECTS + " o, " + TABLE_OBJECT_TYPES + " ot, " + TABLE_CATEGORIES + " c");
		String where = "ot.code = ? AND o.object_type_id = ot.id AND o.category_id = c.id";
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(myDataBase, 
				new String[] {"o.*, c.icon"}, 
				null, 
				new String[] {"poi"}, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				POI poi = readPoiFromCursor(cursor);
				result.add(poi);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();

		return result;
	}

	/**
	 * Same columns and steps as readEventFromCursor, building a POI; the cursor must include
	 * category_id and icon.
	 */
	private POI readPoiFromCursor(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		int isMustSee = cursor.getInt(cursor.getColumnIndex("is_must_see"));
		int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String openDateTime = cursor.getString(cursor.getColumnIndex("open_datetime"));
		String infoFieldsString = cursor.getString(cursor.getColumnIndex("info_fields"));
		String geom = cursor.getString(cursor.getColumnIndex("geom"));
		String categoryIcon = cursor.getString(cursor.getColumnIndex("icon"));

		POI poi = new POI(id, isMustSee, address, openDateTime, infoFieldsString, geom, categoryId, categoryIcon);

		Cursor imagesCursor = getObjectImagesCursor(id);
		if (imagesCursor.moveToFirst()) {
			while (!imagesCursor.isAfterLast()) {
				String image = imagesCursor.getString(imagesCursor.getColumnIndex("filename"));
				String uri = Util.filenameToUri(context, image);
				poi.addImage(uri);
				imagesCursor.moveToNext();
			}
		}
		imagesCursor.close();

		Cursor textsCursor = getObjectTextsCursor(id, Util.getLanguageCode(context));
		if (textsCursor.moveToFirst()) {
			String name = textsCursor.getString(textsCursor.getColumnIndex("name"));
			String description = textsCursor.getString(textsCursor.getColumnIndex("description"));
			poi.setTexts(name, description);
		}
		textsCursor.close();
		return poi;
	}

	/**
	 * Builds one LayerInfo per top-level POI category and per direct child, keyed by category id,
	 * then puts each POI into the layer of its own category_id. Example: category 2 has child 7,
	 * so a POI with category 7 goes into layer 7, not layer 2. POIs whose category is not a key
	 * are left out, and the list follows HashMap order.
	 */
	public List<LayerInfo> getMapLayers() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();

		HashMap<Integer, LayerInfo> layerMap = new HashMap<Integer, LayerInfo>();
		// Non-event categories
		List<Category> categories = getCategories(CategoriesLoader.POI_CATEGORY);
		log.d("Categories count: " + categories.size());
		for (Category c : categories) {
			layerMap.put(c.getCategoryId(), new LayerInfo(c.getCategoryId(), c.getName(), c.getIconPath()));
			List<Category> childCats = c.getChildren();
			for (Category cc : childCats) {
				layerMap.put(cc.getCategoryId(), new LayerInfo(cc.getCategoryId(), cc.getName(), cc.getIconPath()));
			}
		}

		// getCategories leaves the database open, and getAllPOIs reopens it if needed and closes
		// it when done.
		List<POI> pois = getAllPOIs();
		log.d(new Gson().toJson(pois));
		for (POI p : pois) {
			LayerInfo li = layerMap.get(p.getCategoryId());
			if (li != null) li.addObject(p);
		}

		return new ArrayList<LayerInfo>(layerMap.values());
	}

	/**
	 * Collects raw file names, not URIs, from the three image tables, every category icon and
	 * every audio file. Duplicates are kept, no language or type filter applies, and the database
	 * is left open.
	 */
	public String[] getAllResources() {
		if (myDataBase == null || !myDataBase.isOpen()) openDataBase();
		
		List<String> result = new ArrayList<String>();
		for (String imageTable : IMAGE_RESOURCE_TABLES) {
			Cursor cursor = myDataBase.query(imageTable, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					result.add(cursor.getString(cursor.getColumnIndex("filename")));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		// Icons are taken from every categories row, whether or not it is an event category.
		Cursor cursor = myDataBase.query(TABLE_CATEGORIES, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				result.add(cursor.getString(cursor.getColumnIndex("icon")));
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		cursor = myDataBase.query(TABLE_OBJECT_AUDIOS, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				result.add(cursor.getString(cursor.getColumnIndex("filename")));
				cursor.moveToNext();
			}
		}

		cursor.close();
		
		return result.toArray(new String[result.size()]);
	}

}
