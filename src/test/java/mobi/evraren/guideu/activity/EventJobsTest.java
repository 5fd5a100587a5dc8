/*
 * Robolectric tests for the events list screen. After Host installs data, EventActivity loads
 * events into lvListView, each day under a separator row and each event row showing name, place
 * and distance from the simulated location. The rows helper renders every adapter position to
 * text, and marks renders the category dialog's checked rows. One test drives search through the
 * action bar's SearchView and the category dialog through menu items, then opens an event's
 * detail. The other recreates the activity before events and categories arrive and checks that the
 * new screen still fills and the old one holds no search listeners.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.fragment.EventFragment;

/** Job 15: the events list, its search and its category dialog. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetSingletons() {
        Host.forgetSingletons();
    }

    /** The rows as the list shows them: separator texts, and "name / place / distance" for events. */
    private static List<String> rows(ListView list) {
        // Each position is built fresh with getView(i, null, list); Event items give "name /
        // place" plus the distance only when its view is VISIBLE, and other items are separator
        // TextViews.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (adapter.getItem(i) instanceof Event) {
                TextView distance = (TextView) row.findViewById(R.id.tvDistance);
                rows.add(DetailJobsTest.text(row, R.id.tvEvent) + " / " + DetailJobsTest.text(row, R.id.tvPlace)
                        + (distance.getVisibility() == View.VISIBLE ? " " + distance.getText() : ""));
            } else {
                // Dates in the dotted two-digit, two-digit, four-digit pattern become <date>, so
                // expected rows don't depend on today; trim drops the space left when a separator
                // is only a date.
                rows.add(((TextView) row).getText().toString().replaceAll("\\d\\d\\.\\d\\d\\.\\d{4}", "<date>").trim());
            }
        }
        return rows;
    }

    @Test
    public void eventsByDayWithDistanceSearchCategoriesAndDetail() {
        Host host = new Host();
        host.installData();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.9229 - 0.027); // 3.0 km south of Rynok Square
        here.setLongitude(24.7118);
        here.setTime(System.currentTimeMillis());
        // 0.027 degrees of latitude south is about 3.0 km, which the first event row shows as
        // "(3.0 km)".
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);

        // as the main menu's Events button opens it
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvListView);
        // The adapter is set once the events arrive; by then the progress bar is INVISIBLE.
        host.runUntil(() -> list.getAdapter() != null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        List<String> rows = rows(list);
        // Six rows: three day separators, each followed by one event.
        assertEquals("Today <date>", rows.get(0));
        assertEquals("Brass band on Rynok Square / Rynok Square, Ivano-Frankivsk (3.0 km)", rows.get(1));
        assertEquals("Tomorrow <date>", rows.get(2));
        assertTrue(rows.get(3).startsWith("Jazz evening / Nezalezhnosti St 9, Ivano-Frankivsk ("));
        assertEquals("<date>", rows.get(4));
        assertTrue(rows.get(5).startsWith("Carpathian painters exhibition / "));
        assertEquals(6, rows.size());

        // search by name, typed into the action bar's search view
        RoboMenu menu = new RoboMenu(activity); // the action bar's menu, as the window creates it
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // ABS hands the native item its SearchView inside a collapsible wrapper
        SearchView search = (SearchView) ((ViewGroup) menu.findItem(R.id.menu_search).getActionView()).getChildAt(0);
        // The query is upper-case yet matches "Jazz evening", so matching ignores case; the list
        // shrinks to 2 rows, a separator and the event.
        search.setQuery("JAZZ", false);
        host.runUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).get(1).startsWith("Jazz evening / "));
        search.setQuery("", false);
        // Clearing the query brings back all 6 rows.
        host.runUntil(() -> list.getAdapter().getCount() == 6);

        // categories dialog: untick Concerts (with its child Jazz), Done refilters
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_categories));
        // Waits for both the dialog fragment and its dialog, which may come later than the
        // fragment.
        host.runUntil(() -> dialog(activity) != null && dialog(activity).getDialog() != null);
        AlertDialog categories = (AlertDialog) dialog(activity).getDialog();
        ListView categoryList = (ListView) categories.findViewById(R.id.listView);
        // marks sorts its rows, so this check holds whatever order the adapter uses.
        assertEquals("[Concerts +, Exhibitions +]", marks(categoryList));
        // The position of Concerts is read from the adapter, not assumed; with two categories it
        // is 0 or 1.
        int concerts = ((Category) categoryList.getAdapter().getItem(0)).getName().equals("Concerts") ? 0 : 1;
        // Clicking the row turns its mark off.
        categoryList.performItemClick(null, concerts, concerts);
        assertEquals("[Concerts -, Exhibitions +]", marks(categoryList));
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Done only the exhibition remains: 2 rows, its separator and the event.
        host.runUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).get(1).startsWith("Carpathian painters exhibition / "));
        // the check marks persist
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_categories));
        // Waits for a new dialog, not the one already dismissed, before checking that the marks
        // kept their state.
        host.runUntil(() -> dialog(activity) != null && dialog(activity).getDialog() != categories);
        ListView reopened = (ListView) dialog(activity).getDialog().findViewById(R.id.listView);
        assertEquals("[Concerts -, Exhibitions +]", marks(reopened));

        // a tap opens the event's detail
        list.performItemClick(null, 1, 1);
        // Position 1 is now the exhibition row, which opens EventDetailActivity with event 13.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(13, ((Event) detail.getSerializableExtra(EventDetailActivity.EXTRA_EVENT)).getObjectId());
    }

    @Test
    public void recreatedBeforeTheEventsArriveStillShowsThem() throws ReflectiveOperationException {
        Host host = new Host();
        host.installData();
        // create().start() without resume leaves the events still loading while the fragment is
        // driven by hand.
        ActivityController<EventActivity> screen = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)).create().start();
        EventActivity old = screen.get();
        EventFragment fragment = (EventFragment) old.getSupportFragmentManager()
                .findFragmentByTag("mobi.evraren.guideu.activity.FRAGMENT_TAG_EVENTS");
        // the categories menu before the categories arrive, and Done before the events arrive
        fragment.startCategorySelection();
        // Applies the dialog fragment's transaction at once, so it is in place before the dismiss
        // callback runs.
        old.getSupportFragmentManager().executePendingTransactions();
        fragment.onDismissCategoryDialog();
        EventActivity activity = screen.recreate().get(); // e.g. rotated while the events load
        ListView list = (ListView) activity.findViewById(R.id.lvListView);
        host.runUntil(() -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // the old screen keeps no fragment to send search text to
        assertEquals(List.of(), searchListeners(old));
    }

    /** The fragments a search-providing activity sends its search text to. */
    static List<?> searchListeners(Object activity) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there; setAccessible opens it whatever its access.
        Field field = activity.getClass().getDeclaredField("searchListeners");
        field.setAccessible(true);
        return (List<?>) field.get(activity);
    }

    private static DialogFragment dialog(EventActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.obvara.touristroutes.EventsActivity.TAG_CATEGORY_SELECTION_DIALOG");
    }

    /** The category rows as shown: name and check mark. */
    private static String marks(ListView list) {
        // Each row's CheckedTextView gives "name +" when checked and "name -" otherwise; the list
        // is sorted, so "[Concerts +, Exhibitions +]" holds in any adapter order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ctvCheckedTextView);
            rows.add(row.getText() + (row.isChecked() ? " +" : " -"));
        }
        Collections.sort(rows);
        return rows.toString();
    }
}
