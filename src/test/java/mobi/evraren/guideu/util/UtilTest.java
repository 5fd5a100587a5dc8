/*
 * Checks Util's helpers under Robolectric: choosing the interface language, building contact rows
 * into a layout, formatting times and distances, and comparing calendar days. Each language case
 * sets the default Locale and Util's static dbLanguages through Host.setStatic, so tearDown must
 * reset both or later tests would inherit them. Contact rows are read back through the header text
 * of each row view.
 */
package mobi.evraren.guideu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.BaseDbObject;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.Language;
import mobi.evraren.guideu.data.POI;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any case changes it, so that tearDown can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Host.setStatic(Util.class, "dbLanguages", null);
    }

    /**
     * Builds Language entries with ids 1, 2, … in the order given, and only the first gets 1 as
     * its third argument; for example ("en", "de") gives en(1, 1) and de(2, 0).
     */
    private static ArrayList<Language> languages(String... isos) {
        ArrayList<Language> list = new ArrayList<>();
        for (String iso : isos) {
            list.add(new Language(iso, list.size() + 1, list.isEmpty() ? 1 : 0));
        }
        return list;
    }

    /**
     * Sets both inputs before the call; a null list leaves Util with no database languages.
     */
    private String languageWith(String system, ArrayList<Language> dbLanguages) {
        Locale.setDefault(new Locale(system));
        Host.setStatic(Util.class, "dbLanguages", dbLanguages);
        return Util.getLanguageCode(app);
    }

    @Test
    public void languageIsSavedThenSystemIfSupportedAndInDbElseFirstSupported() {
        // With no database list, the system language is expected back.
        assertEquals("uk", languageWith("uk", null));
        // Codes stored in upper case still match the lower-case system code.
        assertEquals("uk", languageWith("uk", languages("EN", "UK")));
        // uk is missing from the database list, so the first entry, en, is expected.
        assertEquals("en", languageWith("uk", languages("en")));
        // de is in the list, yet en comes back, so de is expected to be outside the supported set.
        assertEquals("en", languageWith("de", languages("en", "de")));
        // A saved code wins over the system language, even when that code is not in the database
        // list.
        SharedPrefsHelper.saveLanguageCode(app, "uk");
        assertEquals("uk", languageWith("en", languages("en")));
    }

    /**
     * Returns the header text of each row left in the holder after two fills, in child order.
     */
    private List<String> contactRows(BaseDbObject object) {
        LinearLayout holder = new LinearLayout(app);
        Util.populateContactsHolder(app, LayoutInflater.from(app), holder, object);
        Util.populateContactsHolder(app, LayoutInflater.from(app), holder, object); // a repeat does not stack rows
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) holder.getChildAt(i)).findViewById(R.id.tvHeader)).getText().toString());
        }
        return rows;
    }

    @Test
    public void contactRowsOnlyForPresentValuesAndNoAddressForEvents() {
        // The empty email gives no row, and the expected order is name, www, then phone, not the
        // JSON order.
        POI poi = new POI(1, 0, "Square 1", null, "{\"phone\":\"+380\",\"www\":\"www.b.org\",\"email\":\"\"}", "{}", 1, null);
        assertEquals(Arrays.asList("Square 1", "www.b.org", "+380"), contactRows(poi));
        // For an Event only the email row is expected, and "Square 2" gets no row.
        Event event = new Event(2, 0, "Square 2", null, "{\"email\":\"a@b.org\"}", "{}", 4, null);
        assertEquals(Arrays.asList("a@b.org"), contactRows(event));
    }

    @Test
    public void timeStringIsMinutesAndPaddedSeconds() {
        // 999 ms truncates to 0:00 and 125000 ms is 2 min 5 s; minutes are not wrapped into hours,
        // so 3725000 ms gives 62:05.
        assertEquals("0:00", Util.getTimeString(999));
        assertEquals("2:05", Util.getTimeString(125000));
        assertEquals("62:05", Util.getTimeString(3725000));
    }

    @Test
    public void distanceIsRoundedToTenthsOfKilometres() {
        // 1234 m gives 1.2 and 1250 m gives 1.3, so halves round up; 49 m gives 0.0.
        assertEquals(1.2, Util.convertMetersToKilometers(1234), 0);
        assertEquals(1.3, Util.convertMetersToKilometers(1250), 0);
        assertEquals(0.0, Util.convertMetersToKilometers(49), 0);
        // With null as the second argument, the distance is expected to be 0.0.
        assertEquals(0.0, Util.getDistanceToLocation(new POI(1, 0, null, null, "{}", "{\"x\":48.9,\"y\":24.7}", 1, null), null, app), 0);
    }

    @Test
    public void todayAndTomorrowCompareTheCalendarDay() {
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        assertTrue(Util.isTodaysDate(now));
        assertFalse(Util.isTodaysDate(tomorrow));
        // A date one year ahead must not count as today, so matching the day alone is not enough.
        assertFalse(Util.isTodaysDate(nextYear));
        assertTrue(Util.isTomorrowsDate(tomorrow));
        assertFalse(Util.isTomorrowsDate(now));
        // Null is expected to give false rather than throw.
        assertFalse(Util.isTodaysDate(null));
    }

    @Test
    public void anEventDateInPlainDayFormIsThatDay() {
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so the expected value is midnight in the default time
        // zone.
        day.clear();
        day.set(2015, Calendar.APRIL, 28);
        assertEquals(day.getTime(), Util.eventDateToDateObject("2015-04-28"));
    }
}
