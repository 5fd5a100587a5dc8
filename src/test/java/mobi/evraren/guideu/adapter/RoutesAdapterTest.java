/*
 * Checks RoutesAdapter's text filter and its placeholder icon, using routes built in memory that
 * differ only by id and name. Filtering runs through Host.filter, and rows are read back as route
 * names.
 */
package mobi.evraren.guideu.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Route;

@RunWith(RobolectricTestRunner.class)
public class RoutesAdapterTest {

    /**
     * Every other constructor field is fixed, so the filter can only be told apart by the name.
     */
    private static Route route(int id, String name) {
        Route route = new Route(id, null, 1000, 0, 30, "{}");
        route.setTexts(name, null);
        return route;
    }

    private static List<String> names(RoutesAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Route) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void filterMatchesPartOfTheNameInAnyCaseAndEmptyBringsAllBack() {
        RoutesAdapter adapter = new RoutesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Route>());
        // The adapter is constructed with an empty list and then given its data through setData,
        // so filtering must work on data set later.
        adapter.setData(new ArrayList<Route>(Arrays.asList(route(1, "Old Town Walk"), route(2, "To the City Lake"), route(3, "Town Parks"))));
        Host.filter(adapter, "TOWN");
        assertEquals(Arrays.asList("Old Town Walk", "Town Parks"), names(adapter));
        // Item ids follow the filtered rows: position 1 is now Town Parks, whose id is 3.
        assertEquals(3, adapter.getItemId(1));
        // Matching ignores case in both directions: the upper-case TOWN above and the lower-case
        // lake here both find names written in mixed case.
        Host.filter(adapter, "lake");
        assertEquals(Arrays.asList("To the City Lake"), names(adapter));
        // An empty query brings back all three routes in their original order.
        Host.filter(adapter, "");
        assertEquals(Arrays.asList("Old Town Walk", "To the City Lake", "Town Parks"), names(adapter));
    }

    @Test
    public void aRouteWithoutImagesShowsThePlaceholder() {
        RoutesAdapter adapter = new RoutesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Route>(Arrays.asList(route(1, "Old Town Walk"))));
        // For a route without images, the row's icon must have been created from ic_placeholder.
        ImageView icon = (ImageView) adapter.getView(0, null, null).findViewById(R.id.icon);
        assertEquals(R.drawable.ic_placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
