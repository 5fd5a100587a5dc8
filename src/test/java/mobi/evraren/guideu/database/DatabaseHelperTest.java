/*
 * Loads the app's database file through Host.fetch into the data directory and switches the saved
 * language to Ukrainian. It then checks that DatabaseHelper returns Ukrainian texts where they
 * exist and the default language's texts where they do not. Spots, events, routes and categories
 * are each checked by name, and the helper is closed at the end.
 */
package mobi.evraren.guideu.database;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.util.DataDownloadHelper;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void textsFallBackToTheDefaultLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        new Host();
        // The file is saved as DATA_FILE_NAME inside Util.getDataDir, where the helper built below
        // reads it.
        Host.fetch(app.getString(R.string.url_get_db), new File(Util.getDataDir(app), DataDownloadHelper.DATA_FILE_NAME));
        SharedPrefsHelper.saveLanguageCode(app, "uk");
        DatabaseHelper db = new DatabaseHelper(app);

        // Spot 1 has a Ukrainian name. Spot 5 has none, so both its name and its description come
        // back in the default language.
        assertEquals("Ратуша", db.getSpotById(1).getName());
        assertEquals("City Lake", db.getSpotById(5).getName());
        assertEquals("An artificial lake with a park, walking paths and boat rentals.", db.getSpotById(5).getDescription());
        // Events and routes mix both languages in one list, because each item falls back on its
        // own.
        assertEquals("[Духовий оркестр на площі Ринок, Джазовий вечір, Carpathian painters exhibition, Концерт хору]",
                db.getAllEvents().stream().map(Event::getName).collect(toList()).toString());
        assertEquals("[Прогулянка старим містом, To the City Lake]", db.getAllRoutes().stream().map(Route::getName).collect(toList()).toString());
        for (Category c : db.getCategories(1)) {
            // && binds tighter than ||, so the child check applies only to Концерти, whose first
            // child keeps its default-language name. The category name is the failure message.
            assertTrue(c.getName(), c.getName().equals("Виставки") || c.getName().equals("Концерти") && c.getChildren().get(0).getName().equals("Jazz"));
        }
        db.close();
    }
}
