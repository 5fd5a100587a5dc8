/*
 * Drives EventsAdapter under Robolectric with seven fixed events that run from yesterday to four
 * days ahead, two of them placed far away. Each test builds a fresh adapter and reads its rows
 * back, as event names or separator labels. The tests check the day grouping, the category and
 * name filters kept through SharedPrefsHelper, and the distance label that appears once a
 * simulated location fix exists. Host.forgetSingletons runs before and after every test.
 */
package mobi.evraren.guideu.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.util.SharedPrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class EventsAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetSingletons() {
        Host.forgetSingletons();
    }

    /** An event of the given category at day offset / hour:minute from today, at lat 48.92 (or far away). */
    private static Event event(int id, String name, int category, int days, int hour, int minute, boolean far) {
        // Starts from the current moment, moves by whole days, then overwrites hour and minute;
        // seconds are left as they are.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The Z pattern writes a numeric zone offset, so the stored date keeps the local
        // wall-clock time set above.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(c.getTime());
        // x carries latitude and y longitude. The near point is the one the distance test measures
        // from; the far one is well over 200 km away.
        String geom = far ? "{\"x\":50.45,\"y\":30.52}" : "{\"x\":48.92,\"y\":24.71}";
        // "Place " plus the id becomes the place text, which is checked later as "Place 2".
        Event e = new Event(id, 0, "Place " + id, date, "{}", geom, category, null);
        e.setTexts(name, null);
        return e;
    }

    /**
     * Uses the same day arithmetic as event, printed as dd.MM.yyyy, the form in which separator
     * rows are expected to show their date.
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    private static List<String> rows(EventsAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Separator rows are not Events, so their toString is the label compared against, for
            // example "Today " followed by today's date.
            rows.add(item instanceof Event ? ((Event) item).getName() : item.toString());
        }
        return rows;
    }

    /**
     * Event 1 is in the past and is expected never to appear. Events 6 and 7 use the far point.
     * Categories 4, 5 and 6 are what the filter test switches off.
     */
    private final List<Event> events = Arrays.asList(
            event(1, "Yesterday's concert", 4, -1, 10, 0, false),
            event(2, "Early today", 4, 0, 0, 0, false),
            event(3, "Late today", 5, 0, 23, 59, false),
            event(4, "Jazz tomorrow", 6, 1, 12, 0, false),
            event(5, "Fair in three days", 5, 3, 9, 0, false),
            event(6, "Jazz in three days", 6, 3, 18, 0, true),
            event(7, "Far concert", 4, 4, 20, 0, true));

    @Test
    public void groupsUpcomingEventsByDayWithTodayAndTomorrowLabels() {
        EventsAdapter adapter = new EventsAdapter(app, events);
        // Yesterday's event is dropped. Today's and tomorrow's headings get a word before the
        // date, and later days get a leading space and the date only. That makes ten rows: four
        // separators and six events.
        assertEquals(Arrays.asList("Today " + day(0), "Early today", "Late today", "Tomorrow " + day(1), "Jazz tomorrow",
                " " + day(3), "Fair in three days", "Jazz in three days", " " + day(4), "Far concert"), rows(adapter));
        assertEquals(EventsAdapter.VIEW_TYPE_SEPARATOR, adapter.getItemViewType(0));
        assertEquals(EventsAdapter.VIEW_TYPE_EVENT, adapter.getItemViewType(1));
    }

    @Test
    public void deselectedCategoriesAndNameFilterNarrowTheList() {
        EventsAdapter adapter = new EventsAdapter(app, events);
        // With categories 6 and 5 off, only category 4 is left: Early today and Far concert, while
        // Yesterday's concert stays out as past.
        SharedPrefsHelper.setCategorySelectedState(app, 6, false);
        SharedPrefsHelper.setCategorySelectedState(app, 5, false);
        adapter.categoriesChanged();
        assertEquals(Arrays.asList("Today " + day(0), "Early today", " " + day(4), "Far concert"), rows(adapter));

        SharedPrefsHelper.setCategorySelectedState(app, 6, true);
        adapter.categoriesChanged();
        // Category 6 comes back: events 2, 4, 6 and 7 under four day separators, so 4 + 4 = 8
        // rows.
        assertEquals(8, adapter.getCount());
        adapter.getFilter().filter("CONCERT"); // matches yesterday's concert too, which stays hidden
        long end = System.currentTimeMillis() + 5000;
        // The filter publishes its result asynchronously, so the main looper is idled until two
        // rows remain or five seconds pass. A timeout shows up as a mismatch in the assertion
        // below.
        while (adapter.getCount() != 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(" " + day(4), "Far concert"), rows(adapter));
    }

    @Test
    public void showsDistanceOnlyWhenALocationIsKnown() {
        EventsAdapter adapter = new EventsAdapter(app, events);
        // Row 1 is Early today, and with no location known its distance view is hidden.
        TextView distance = (TextView) adapter.getView(1, null, null).findViewById(R.id.tvDistance);
        assertEquals(View.GONE, distance.getVisibility());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.92 - 0.027); // 3.0 km south
        here.setLongitude(24.71);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers the fix, and views built after this show a distance.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        View near = adapter.getView(1, null, null);
        assertEquals("(3.0 km)", ((TextView) near.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("Place 2", ((TextView) near.findViewById(R.id.tvPlace)).getText().toString());
        // Row 9 is Far concert, the last of the ten rows, placed far beyond 200 km from the fix.
        View far = adapter.getView(9, null, null);
        assertEquals(app.getString(R.string.text_over_200_km), ((TextView) far.findViewById(R.id.tvDistance)).getText().toString());
    }
}
