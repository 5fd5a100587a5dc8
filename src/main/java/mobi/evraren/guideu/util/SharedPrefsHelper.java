/*
 * Stores and reads a few app settings in the default shared preferences: a saved language code, a
 * resources-downloaded flag, a selection flag for each category and a database version number.
 * Each setter opens an editor, writes one key and saves it through SharedPreferencesCompat.apply,
 * which calls apply() when reflection finds it and falls back to commit() otherwise. Each getter
 * reads the same key with a fixed default, so nothing has to be written before it is read.
 */
package mobi.evraren.guideu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ee.mobi.scrolls.Log;

public class SharedPrefsHelper {

    private final static Log log = Log.getInstance(SharedPrefsHelper.class.getSimpleName());

    private static final String PREF_SAVED_LANGUAGE = "mobi.evraren.guideu.util.PREF_SAVED_LANGUAGE";
    private static final String PREF_RESOURCES_DOWNLOADED = "mobi.evraren.guideu.util.PREF_RESOURCES_DOWNLOADED";
    /**
     * Ends with a dot so the category id can be appended directly, giving one key per category: id
     * 7 gives a key ending in "SELECTED.7".
     */
    private static final String PREF_CATEGORY_SELECTED = "mobi.evraren.guideu.util.PREF_EVENT_CATEGORY_SELECTED.";
    private static final String PREF_DB_VERSION = "mobi.evraren.guideu.util.PREF_DB_VERSION";

    public static SharedPreferences getSharedPrefs(Context activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static String getLanguageCode(Context context) {
        // Returns null when no language code has been saved yet.
        return getSharedPrefs(context).getString(PREF_SAVED_LANGUAGE, null);
    }

    public static void saveLanguageCode(Context context, String languageCode) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_SAVED_LANGUAGE, languageCode);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean isResourcesDownloaded(Context context) {
        return getSharedPrefs(context).getBoolean(PREF_RESOURCES_DOWNLOADED, false);
    }

    public static void setResourcesDownloaded(Context context, boolean downloaded) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREF_RESOURCES_DOWNLOADED, downloaded);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean isCategorySelected(Context context, int catId) {
        // Defaults to true, so a category that was never set counts as selected.
        return getSharedPrefs(context).getBoolean(String.format("%s%s", PREF_CATEGORY_SELECTED, String.valueOf(catId)), true);
    }

    public static void setCategorySelectedState(Context context, int catId, boolean isSelected) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(String.format("%s%s", PREF_CATEGORY_SELECTED, String.valueOf(catId)), isSelected);
        SharedPreferencesCompat.apply(editor);
    }

    public static int getDBVersion(Context context) {
        // Returns 0 until setDBVersion has stored a value.
        return getSharedPrefs(context).getInt(PREF_DB_VERSION, 0);
    }

    public static void setDBVersion(Context context, int version) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREF_DB_VERSION, version);
        SharedPreferencesCompat.apply(editor);
    }
}
