/*
 * Static helpers used across the app: locale selection, dialog and fragment display, file and path
 * handling, date parsing, distance rounding, search wiring, and contact rows that launch browser,
 * mail and dialer intents. Language choice starts from saved preferences, passes through
 * getLanguageCode and is applied by setLanguage. The static dbLanguages list, filled by
 * setDbLanguages, narrows which device language is accepted. Dialog show and dismiss calls catch
 * IllegalStateException and repost themselves on the main looper, 800 ms apart, until their retry
 * count reaches zero. Resource files live under getDataDir and are named by the SHA-1 hex of their
 * original names, which filenameToUri reproduces.
 */
package mobi.evraren.guideu.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import ee.mobi.scrolls.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.EventActivity;
import mobi.evraren.guideu.activity.ExploreActivity;
import mobi.evraren.guideu.activity.FullScreenImageActivity;
import mobi.evraren.guideu.activity.MapActivity;
import mobi.evraren.guideu.activity.SpotDetailActivity;
import mobi.evraren.guideu.data.BaseDbObject;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.Language;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.fragment.LocationDisabledDialogFragment;

public class Util {

    /**
     * Subfolder of getDataDir holding resource files; getResourceFolderPath and filenameToUri
     * build their paths from it.
     */
    private static final String RESOURCES_FOLDER = "resources";

    /**
     * Languages present in the database. It is null until setDbLanguages first runs, and while it
     * is null or empty getLanguageCode accepts any supported device language.
     */
    private static ArrayList<Language> dbLanguages;

    // WGS84
    private static SpatialReference inRef = SpatialReference.create(4326);

    // Estonian coordinate system (L-EST97)
    private static SpatialReference outRef = SpatialReference.create(3301);
    /**
     * Shared by both Zulu parsers. The Z letter expects a numeric offset such as +0200 right after
     * the seconds.
     */
    private static SimpleDateFormat zuluDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Parses only the day part; parsing stops once the pattern is matched, so any trailing text is
     * left unread.
     */
    private static SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final Log log = Log.getInstance(Util.class.getSimpleName());

    /**
     * Callback for asynchronous file work; deleteFileAsync delivers it on the main thread.
     */
    public interface FileOperationListener {

        /**
         * The only operation code defined here, passed by deleteFileAsync.
         */
        public static final int OPERATION_DELETE = 0;

        public void onFileOperationCompleted(int operationType, boolean wasSuccessful);
    }

    /**
     * Saves given language code (but not if language == null or blank) and sets the corresponding language, see setLanguage()
     * @param context, to access SharedPrefsHelper
     * @param language
     */
    public static void saveAndSetLanguage(Context context, String language) {
        // A null or empty argument stores the currently resolved code instead, so the fallback
        // choice becomes the saved preference from then on.
        SharedPrefsHelper.saveLanguageCode(context, TextUtils.isEmpty(language) ? getLanguageCode(context) : language);
        setLanguage(context);
    }

    /**
     * Sets the Locale values for Locale.setDefault() and on Configuration.Locale
     * @param context, to access getResources().updateConfiguration()
     */
    public static void setLanguage(Context context) {
        // Builds a Locale from the bare language code, with no country, and applies it both as the
        // JVM default and to this context's resources, so strings loaded afterwards come from that
        // language's resource set.
        String languageCode = getLanguageCode(context);
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the saved language in shared preferences. If it is null, then returns the system default language if it is
     * among the supported languages (and, when the database languages are known, among those too). Otherwise returns the
     * first supported language.
     * @param context, to access SharedPrefsHelper
     * @return
     */
    public static String getLanguageCode(Context context) {
        String ret = null;
        String language = SharedPrefsHelper.getLanguageCode(context);
        if (language != null) {
            ret = language;
        } else {
            Locale locale = Locale.getDefault();
            String localeLanguage = locale.getLanguage();
            // Relies on R.array.supported_languages having at least one entry, since get(0) below
            // is the final fallback.
            List<String> supportedLanguages = Arrays.asList(context.getResources().getStringArray(R.array.supported_languages));
            ArrayList<Language> languages = Util.dbLanguages;
            // Example: with device language "et" listed as supported and dbLanguages null, the
            // result is "et". If dbLanguages holds only "en", the loop finds no match and the
            // fallback below picks the first supported entry.
            if (supportedLanguages.contains(localeLanguage)) {
                if (languages == null || languages.size() < 1) {
                    ret = localeLanguage;
                } else {
                    for (Language dbLanguage : languages) {
                        // The comparison ignores case, so a database code stored as "ET" still
                        // matches "et".
                        if (localeLanguage.equalsIgnoreCase(dbLanguage.getLanguageCode())) {
                            ret = localeLanguage;
                            break;
                        }
                    }
                }
            }
            if (ret == null) {
                ret = supportedLanguages.get(0);
            }
        }
        return ret;
    }

    /**
     * Places the database file directly in getDataDir, so it follows the same external-or-internal
     * storage choice as the resources.
     */
    public static String getDbPath(Context context, String dbName) {
        // note, do not add 'databases' folder into path
        return getDataDir(context).getAbsolutePath() + File.separator + dbName;
    }

    /**
     * The URI list travels as a serializable extra, and clickIndex selects which image the full
     * screen view opens at.
     */
    public static void startFullscreenImageActivty(Context context, ArrayList<String> imageUris, int clickIndex) {
        Intent intent = new Intent(context, FullScreenImageActivity.class);
        intent.putExtra(FullScreenImageActivity.EXTRA_SELECTION_INDEX, clickIndex);
        intent.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URIS, imageUris);
        context.startActivity(intent);
    }

    /**
     * Swallows any Exception from close, unlike closeClosable below, which catches only
     * IOException; null is ignored.
     */
    public static void closeCloseable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // do nothing, it's fine
            }
        }
    }

    /**
     * Uses a default of three retries, so there are up to four show attempts in total.
     */
    public static void showLocationDisabledDialog(final FragmentActivity activity, final String tag, final int requestCode,
            final Fragment targetFragment) {
        showLocationDisabledDialog(activity, tag, requestCode, targetFragment, 3);
    }

    public static void showLocationDisabledDialog(final FragmentActivity activity, final String tag, final int requestCode,
            final Fragment targetFragment, final int retryCount) {
        // Does nothing while the activity is finishing or when a fragment with this tag already
        // exists, which keeps repeated calls from stacking dialogs.
        if (!activity.isFinishing()) {
            if (!hasPreviousFragment(activity, tag)) {
                try {
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    LocationDisabledDialogFragment newFragment = LocationDisabledDialogFragment.newInstance();
                    // The target fragment receives the dialog's result under requestCode.
                    newFragment.setTargetFragment(targetFragment, requestCode);
                    newFragment.show(fragmentTransaction, tag);
                } catch (IllegalStateException e) {
                    // Each retry re-enters from the top after 800 ms with one fewer retry, so the
                    // finishing and existing-tag checks run again; at zero the failure is only
                    // logged.
                    log.e("showLocationDisabledDialog:", e);
                    if (retryCount > 0) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(new Runnable() {

                            public void run() {
                                showLocationDisabledDialog(activity, tag, requestCode, targetFragment, retryCount - 1);
                            }
                        }, 800L);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null activity or an empty tag. Otherwise it returns true only when the
     * support fragment manager already holds a fragment under that tag.
     */
    public static boolean hasPreviousFragment(FragmentActivity activity, String tag) {
        boolean ret = false;
        if (activity != null && !TextUtils.isEmpty(tag)) {
            Fragment previousFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (previousFragment != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Projects a geometry given in WGS84 into L-EST97 using the two static references; the input
     * must already be in WGS84 for the result to mean anything.
     */
    public static Geometry geometryFromWGS84(Geometry location) {
        return GeometryEngine.project(location, inRef, outRef);
    }

    /**
     * Returns megabytes: maxMemory is in bytes, so for example 201326592 / 1024 / 1024 gives 192.
     */
    public static int getDeviceMaxMemory(Context context) {
        int ret;
        long runtimeMemory = Runtime.getRuntime().maxMemory();
        // A maxMemory of Long.MAX_VALUE means the VM reports no limit, so the memory class from
        // ActivityManager is used instead.
        if (Long.MAX_VALUE == runtimeMemory) {
            log.e("getDeviceMaxMemory: Long.MAX_VALUE == memBytes!");
            ret = getDeviceMemoryClass(context);
        } else {
            ret = (int) (runtimeMemory / 1024.0 / 1024.0);
        }
        return ret;
    }

    /**
     * getMemoryClass reports the per-app heap limit in megabytes. The initial value is returned
     * only when no ActivityManager is available.
     */
    public static int getDeviceMemoryClass(Context context) {
        int ret = 16777216;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ret = activityManager.getMemoryClass();
        }
        return ret;
    }

    /**
     * Shows the dialog without a target fragment, with request code 0 and three retries.
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog, String tag) {
        showDialogFragment(activity, dialog, tag, null, 0, 3);
    }

    /**
     * Uppercases only the first character using the default locale, so "north" gives "North". The
     * string needs at least one character or substring throws.
     */
    public static String getCapitalizedString(String stringSide) {
        return stringSide.substring(0, 1).toUpperCase() + stringSide.substring(1);
    }

    /**
     * Same as the overload above, but routes the dialog's result to target under requestCode.
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog, String tag, Fragment target, int requestCode) {
        showDialogFragment(activity, dialog, tag, target, requestCode, 3);
    }

    public static void showDialogFragment(final FragmentActivity activity, final DialogFragment dialog, final String tag, final Fragment target,
            final int requestCode, final int retryCount) {
        // Invalid arguments are logged and nothing is shown; no retry is scheduled for them.
        if (activity == null || dialog == null || TextUtils.isEmpty(tag)) {
            Log.getInstance(Util.class).e("showDialogFragment: activity == null || dialog == null || TextUtils.isEmpty(tag)");
        } else {
            if (activity.isFinishing()) {
                Log.getInstance(Util.class).w("showDialogFragment: activity.isFinishing()");
            } else {
                try {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    // Any old fragment with the same tag is removed in the same transaction that
                    // adds the new dialog. The dialog therefore replaces it, instead of being
                    // skipped as in showLocationDisabledDialog.
                    removePreviousFragmentIfAny(activity, ft, tag);
                    dialog.setTargetFragment(target, requestCode);
                    dialog.show(ft, tag);
                } catch (IllegalStateException e) {
                    // Showing can fail after onSaveInstanceState, so retry after a short delay
                    Log.getInstance(Util.class).e("showDialogFragment:", e);
                    // A retry reposts the whole call after 800 ms with one fewer retry and reuses
                    // the same dialog instance.
                    if (retryCount > 0) {
                        Log.getInstance(Util.class).d("showDialogFragment: will retry");
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogFragment(activity, dialog, tag, target, requestCode, retryCount - 1);
                            }

                        }, 800L);
                    }
                }
            }
        }
    }

    /**
     * Only queues a remove on the given transaction; nothing happens until that transaction is
     * committed, which here is done by DialogFragment.show.
     */
    protected static void removePreviousFragmentIfAny(FragmentActivity activity, FragmentTransaction fragmentTransaction, String tag) {
        if (activity != null && fragmentTransaction != null && !TextUtils.isEmpty(tag)) {
            Fragment previousFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (previousFragment != null) {
                // TODO Actually we could check here whether this fragment if previousFragment is alerady showing - then there's no need to
                //      remove it and re-add it.
                fragmentTransaction.remove(previousFragment);
            }
        }
    }

    /**
     * Requires menu to contain R.id.menu_search whose action view is an ActionBarSherlock
     * SearchView, and the activity to have a searchable configuration for getSearchableInfo.
     */
    public static void setupActionBarSearch(final Activity activity, Menu menu, String initialValue,
            MenuItem.OnActionExpandListener listenerExpand, final boolean collapseOnSearch) {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        final MenuItem menuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        // A non-empty initial value expands the field and fills it without submitting, then clears
        // focus from the search field.
        if (!TextUtils.isEmpty(initialValue)) {
            menuItem.expandActionView();
            searchView.setQuery(initialValue, false);
            searchView.clearFocus();
        }
        // Only ExploreActivity and EventActivity receive searches; for any other activity the
        // listener just logs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Forwards the submitted query only when collapseOnSearch is true. Returning false
            // leaves the SearchView's own submit handling in place.
            public boolean onQueryTextSubmit(String query) {
                if (collapseOnSearch) {
                    log.d("onQueryTextSubmit: " + query);
                    if (activity instanceof ExploreActivity) {
                        ((ExploreActivity) activity).doSearch(query);
                    } else if (activity instanceof EventActivity) {
                        ((EventActivity) activity).doSearch(query);
                    }
                }
                return false;
            }

            // Every text change triggers doSearch, so searches run live while typing, whatever
            // collapseOnSearch says.
            public boolean onQueryTextChange(String newText) {
                log.d("onQueryTextChange: " + newText);
                if (activity instanceof ExploreActivity) {
                    ((ExploreActivity) activity).doSearch(newText);
                } else if (activity instanceof EventActivity) {
                    ((EventActivity) activity).doSearch(newText);
                }
                return false;
            }
        });
        if (listenerExpand != null) {
            menuItem.setOnActionExpandListener(listenerExpand);
        }
    }

    /**
     * Scales by the display density and truncates the result, so 10.5 dp at density 1.5 gives
     * 15.75, returned as 15.
     */
    public static int fromDpToPixels(Context context, float valueDP) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDP, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds the path under getDataDir; the folder is not created here.
     */
    public static File getResourceFolderPath(Context context) {
        return new File(getDataDir(context) + File.separator + RESOURCES_FOLDER);
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and internal storage
     * is used in that case.
     */
    public static File getDataDir(Context context) {
        File ret = context.getExternalFilesDir(null);
        if (ret == null) {
            ret = context.getFilesDir();
        }
        return ret;
    }

    /**
     * SHA-1 gives 20 bytes, so the format width becomes 40 and zero padding keeps leading zeros;
     * the hex is produced uppercase and then lowercased. Input bytes use the platform default
     * charset, so a name must be hashed the same way wherever it is looked up.
     */
    public static String convertToHash(String originalString) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mDigest.reset();
        byte[] sha1hash = mDigest.digest(originalString.getBytes());
        return String.format("%0" + (sha1hash.length * 2) + 'X', new BigInteger(1, sha1hash)).toLowerCase();
    }

    /**
     * Runs deleteFile on a new thread and then posts the callback to the main looper, so listeners
     * may touch views.
     */
    public static void deleteFileAsync(final File fileToDelete, final FileOperationListener listener) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override
            public void run() {
                Util.deleteFile(fileToDelete);
                // report back on the UI thread
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            // deleteFile returns nothing, so true is passed once the attempt
                            // finishes, whether or not a file was removed.
                            listener.onFileOperationCompleted(FileOperationListener.OPERATION_DELETE, true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uses three retries by default.
     */
    public static void dismissDialogFragment(FragmentActivity activity, final String tag) {
        dismissDialogFragment(activity, tag, 3);
    }

    /**
     * The fragment under tag must be a DialogFragment or the cast throws, and activity must be
     * non-null.
     */
    public static void dismissDialogFragment(final FragmentActivity activity, final String tag, final int retryCount) {
        try {
            final DialogFragment previousFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (previousFragment != null) {
                previousFragment.dismiss();
                Log.getInstance(Util.class).d("dismissDialogFragment: dismissed");
            } else if (retryCount > 0) {
                Log.getInstance(Util.class).d("dismissDialogFragment: will retry");
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogFragment(activity, tag, retryCount - 1);
                    }

                }, 800L);
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from dismiss gets the same 800 ms retry and shares the same
            // countdown.
            Log.getInstance(Util.class).e("dismissDialogFragment:", e);
            if (retryCount > 0) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogFragment(activity, tag, retryCount - 1);
                    }

                }, 800L);
            }
        }
    }

    /**
     * Any existing target is deleted first. Returns false for null arguments, a missing source, a
     * target that cannot be opened, or any read or write error.
     */
    public static boolean copyFile(File from, File to) {
        boolean ret = true;
        if (from != null && to != null) {
            deleteFile(to);
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(from);
                out = new FileOutputStream(to);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } catch (FileNotFoundException e) {
                log.e("copyFile", e);
                ret = false;
            } catch (IOException e) {
                log.e("copyFile", e);
                ret = false;
            } finally {
                // Both streams are closed in finally even after an error; a stream that was never
                // opened is still null and is skipped.
                Util.closeClosable(in);
                Util.closeClosable(out);
            }
        } else {
            log.d("copyFile aborting, from == null || to == null");
            ret = false;
        }

        return ret;
    }

    /**
     * Catches only IOException.
     */
    public static void closeClosable(Closeable inOut) {
        if (inOut != null) {
            try {
                inOut.close();
            } catch (IOException e) {
                // do nothing, it's fine
            }
        }
    }

    /**
     * Deletes only an existing, writable regular file. Directories and missing paths are left
     * alone, and the result of delete is not reported.
     */
    public static void deleteFile(File fileToDelete) {
        // TODO If an instant response from this method is needed the return should be propagated to the caller
        try {
            if (fileToDelete != null && fileToDelete.exists() && fileToDelete.isFile() && fileToDelete.canWrite()) {
                fileToDelete.delete();
            }
        } catch (SecurityException e) {
            log.e("deleteFile", e);
        }
    }

    /**
     * Null or empty input and text that fails to parse both yield the current time rather than
     * null.
     */
    public static Date dbObjectTimeAndDateToDateObject(String date) {
        Date returnDate = new Date();
        if (TextUtils.isEmpty(date) == false) {
            try {
                returnDate = zuluDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return returnDate;
    }

    /**
     * Empty text fails to parse and falls back to the current time; unlike the method above, there
     * is no emptiness check before parsing.
     */
    public static Date ZULUTimeToDateObject(String date) {
        Date returnDate = new Date();

        try {
            returnDate = zuluDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnDate;
    }

    public static String filenameToUri(Context context, String filename) {
        return Uri.fromFile(new File(getResourceFolderPath(context).toString() + File.separator + Util.convertToHash(filename))).toString();
    }

    /**
     * This overload leaves openMapActivity false, so tapping the address finishes a
     * SpotDetailActivity instead of opening the map.
     */
    public static void populateContactsHolder(Context context, LayoutInflater inflater, LinearLayout llContactsHolder, final BaseDbObject dbObject) {
        populateContactsHolder(context, inflater, llContactsHolder, dbObject, false);
    }

    public static void populateContactsHolder(final Context context, LayoutInflater inflater, LinearLayout llContactsHolder, final BaseDbObject dbObject,
            final boolean openMapActivity) {

        // Clears old rows so that repeated calls rebuild the list instead of appending to it.
        llContactsHolder.removeAllViews();

        // Events get no address row; the remaining rows follow in the order homepage, email,
        // phone, each only when non-empty.
        if (!(dbObject instanceof Event)) {
            String address = dbObject.getAddress();
            if (!TextUtils.isEmpty(address)) {
                // Inflated with no parent, so the row's root layout attributes are not applied and
                // addView uses default parameters.
                View view = inflater.inflate(R.layout.contacts_listitem, null);
                TextView textView = (TextView) view.findViewById(R.id.tvHeader);
                textView.setText(address);
                ImageView contactTypeImageView = (ImageView) view.findViewById(R.id.ivContactType);
                contactTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_location));
                llContactsHolder.addView(view);
                // The address listener is set on the holder rather than the row, and it acts only
                // when context is a SpotDetailActivity.
                llContactsHolder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (context instanceof SpotDetailActivity) {
                            if (!openMapActivity) {
                                ((SpotDetailActivity) context).finish();
                            } else {
                                Intent mapIntent = new Intent(context, MapActivity.class);
                                // Only a Spot is attached as EXTRA_SPOT; any other object opens
                                // the map with no spot.
                                if (dbObject instanceof Spot) {
                                    mapIntent.putExtra(MapActivity.EXTRA_SPOT, dbObject);
                                }
                                context.startActivity(mapIntent);
                            }
                        }
                    }
                });
            }
        }

        final String homePage = dbObject.getHomepage();
        if (!TextUtils.isEmpty(homePage)) {
            View view = inflater.inflate(R.layout.contacts_listitem, null);
            TextView textView = (TextView) view.findViewById(R.id.tvHeader);
            textView.setText(homePage);
            ImageView contactTypeImageView = (ImageView) view.findViewById(R.id.ivContactType);
            contactTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_webpage));
            llContactsHolder.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.openBrowser(context, homePage);
                }
            });
        }

        final String email = dbObject.getEmail();
        if (!TextUtils.isEmpty(email)) {
            View view = inflater.inflate(R.layout.contacts_listitem, null);
            TextView textView = (TextView) view.findViewById(R.id.tvHeader);
            textView.setText(email);
            ImageView contactTypeImageView = (ImageView) view.findViewById(R.id.ivContactType);
            contactTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_email));
            llContactsHolder.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.sendEmail(context, email, null);
                }
            });
        }

        final String phone = dbObject.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            View view = inflater.inflate(R.layout.contacts_listitem, null);
            TextView textView = (TextView) view.findViewById(R.id.tvHeader);
            textView.setText(phone);
            ImageView contactTypeImageView = (ImageView) view.findViewById(R.id.ivContactType);
            contactTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_directcall));
            llContactsHolder.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.openDialer(context, phone);
                }
            });
        }

    }

    public static void openBrowser(Context context, String homeUrl) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (!homeUrl.startsWith("http://") && !homeUrl.startsWith("https://")) {
            homeUrl = "http://" + homeUrl;
        }
        i.setData(Uri.parse(homeUrl));
        context.startActivity(i);
    }

    public static void sendEmail(final Context context, String email, String subject) {
        // fromParts encodes the address into a mailto URI, and ACTION_SENDTO limits the handlers
        // to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        if (!TextUtils.isEmpty(subject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        context.startActivity(emailIntent);
    }

    public static void openDialer(final Context context, final String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phone));
        context.startActivity(callIntent);
    }

    /**
     * Takes milliseconds and formats them as minutes:seconds. For example, 125000 gives 2 minutes
     * and 5 seconds, written "2:05"; minutes are not capped at 59.
     */
    public static String getTimeString(int duration) {
        StringBuilder sBuilder = new StringBuilder();

        log.d("getTimeString() duration: " + duration);

        int minutes = (duration / 1000) / 60;

        log.d("getTimeString() minutes: " + minutes);

        int seconds = (duration / 1000) % 60;

        log.d("getTimeString() seconds: " + seconds);

        sBuilder.append(minutes);
        sBuilder.append(":");

        // Pads single-digit seconds so that 61000 gives "1:01" rather than "1:1".
        if (seconds < 10) {
            sBuilder.append("0");
        }
        sBuilder.append(seconds);

        return sBuilder.toString();
    }

    /**
     * Compares day of month, month and year of cal against now in the default time zone; cal's own
     * fields are read in its own zone.
     */
    public static boolean isTodaysDate(Calendar cal) {
        boolean ret = false;
        if (cal != null) {
            // note setting of DEFAULT locale and 'normal' TimeZone, no hard-coded values
            Calendar calNow = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            ret = (calNow.get(Calendar.DATE) == cal.get(Calendar.DATE) && calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calNow
                    .get(Calendar.MONTH) == cal.get(Calendar.MONTH));
        }
        return ret;
    }

    /**
     * Returns 0 when currentLocation is null. Otherwise it returns the straight-line distance,
     * rounded to whole meters and then to one decimal place in kilometers.
     */
    public static double getDistanceToLocation(BaseDbObject spot, Location currentLocation, Context context) {

        // The provider name only labels the Location and plays no part in the distance.
        Location locationA = new Location("StaticProvider");

        double distanceInKilometers = 0;

        if (currentLocation != null) {
            locationA.setLatitude(spot.getLatitude());
            locationA.setLongitude(spot.getLongitude());

            int distanceInMeters = Math.round(currentLocation.distanceTo(locationA));

            distanceInKilometers = convertMetersToKilometers(distanceInMeters);
        }

        return distanceInKilometers;
    }

    /**
     * Example: 1549 m becomes 1.549 and rounds to 1.5 km.
     */
    public static double convertMetersToKilometers(int distanceInMeters) {
        float floatDistance = distanceInMeters;
        return round((floatDistance / 1000f), 1);
    }

    /**
     * Multiplies by 10 to the power of places, rounds half up to a whole number and divides back.
     * For example, 2.25 with one place gives 22.5, which rounds to 23 and is returned as 2.3.
     */
    public static double round(float value, int places) {
        double scale = Math.pow(10, places);
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Parses the leading yyyy-MM-dd day (a time after it is ignored), and falls back to the
     * current time on a parse error.
     */
    public static Date eventDateToDateObject(String date) {
        Date returnDate = new Date();
        try {
            returnDate = eventDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnDate;
    }

    /**
     * Adds one day to now, which rolls over at month and year ends, then compares day, month and
     * year with cal as isTodaysDate does.
     */
    public static boolean isTomorrowsDate(Calendar cal) {
        boolean ret = false;
        if (cal != null) {
            // note setting of DEFAULT locale and 'normal' TimeZone, no hard-coded values
            Calendar calTomorrow = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            calTomorrow.add(Calendar.DATE, 1);
            ret = (calTomorrow.get(Calendar.DATE) == cal.get(Calendar.DATE) && calTomorrow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calTomorrow
                    .get(Calendar.MONTH) == cal.get(Calendar.MONTH));
        }
        return ret;
    }


    /**
     * Passing null keeps the stored list null, so the next call applies the language and restarts
     * again. Later calls, made once a list is already stored, just replace it.
     */
    public static void setDbLanguages(ArrayList<Language> dbLanguages, Activity activity) {
        if (Util.dbLanguages == null) {
            // first time the languages are known: apply the language and restart the activity
            Util.dbLanguages = dbLanguages;
            // Storing the list before setLanguage lets getLanguageCode already filter by the
            // database languages.
            Util.setLanguage(activity);
            restart(activity);
        }
        Util.dbLanguages = dbLanguages;
    }

    /**
     * Finishes the activity and relaunches the same class with a copy of the current intent's
     * extras, so the new instance is built with the updated locale.
     */
    private static void restart(Activity activity) {
        log.d("Restarting this activity " + activity);
        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtras(activity.getIntent());
        activity.finish();
        activity.startActivity(intent);
    }
}
