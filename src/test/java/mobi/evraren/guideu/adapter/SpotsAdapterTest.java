/*
 * Tests SpotsAdapter's alphabetical sections, its case-insensitive text filter working together
 * with the must-see filter, and the colouring of filter matches inside names. Five spots, two of
 * them must-see, are added unsorted. Each row's view is a TextView, so rows are read back as text,
 * and single-letter rows are the section headers.
 */
package mobi.evraren.guideu.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.data.Spot;

@RunWith(RobolectricTestRunner.class)
public class SpotsAdapterTest {

    /**
     * The second constructor argument is 1 for a must-see spot and 0 otherwise.
     */
    private static Spot spot(int id, String name, boolean mustSee) {
        Spot spot = new Spot(id, mustSee ? 1 : 0, null, null, "{}", "{}");
        spot.setTexts(name, null);
        return spot;
    }

    private static SpotsAdapter adapter() {
        return new SpotsAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Spot>(Arrays.asList(
                spot(1, "Town Hall", true), spot(2, "Cathedral", true), spot(3, "Art Museum", false),
                spot(4, "City Lake", false), spot(5, "Tower", false))));
    }

    private static TextView row(SpotsAdapter adapter, int position) {
        return (TextView) adapter.getView(position, null, null);
    }

    private static List<String> rows(SpotsAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(row(adapter, i).getText().toString());
        }
        return rows;
    }

    @Test
    public void sectionsOpenEachFirstLetterOfTheSortedNames() {
        SpotsAdapter adapter = adapter();
        // The names sort as Art Museum, Cathedral, City Lake, Tower, Town Hall. A letter header
        // goes before the first name of each letter, giving eight rows.
        assertEquals(Arrays.asList("A", "Art Museum", "C", "Cathedral", "City Lake", "T", "Tower", "Town Hall"), rows(adapter));
        assertArrayEquals(new String[] {"A", "C", "T"}, Arrays.stream(adapter.getSections()).map(String::valueOf).toArray());
        // Section-to-row mapping: C's header sits at row 2 and T's at row 5. Each row maps back to
        // the section whose header comes before it, so row 4, City Lake, is section 1.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(5, adapter.getPositionForSection(2));
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(2, adapter.getSectionForPosition(7));
        // Header rows cannot be clicked, while name rows can.
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));
        // Headers take up positions in the same index space as names, so row 3 is Cathedral, and
        // both getItem and getItemId give id 2.
        assertEquals(2, ((Spot) adapter.getItem(3)).getObjectId());
        assertEquals(2, adapter.getItemId(3));
    }

    @Test
    public void textFilterIsCaseInsensitiveAndKeepsTheMustSeeFilter() {
        SpotsAdapter adapter = adapter();
        // tOw matches only Tower and Town Hall. The T header is kept, and headers whose section
        // has no match disappear.
        Host.filter(adapter, "tOw");
        assertEquals(Arrays.asList("T", "Tower", "Town Hall"), rows(adapter));
        // Turning must-see on shows both must-see spots, including Cathedral, which does not
        // contain tOw, so the earlier text query is not applied at this point.
        adapter.setFilterByMustSee(true);
        assertEquals(Arrays.asList("C", "Cathedral", "T", "Town Hall"), rows(adapter));
        // A new text query works within the must-see set: HAL leaves only Town Hall.
        Host.filter(adapter, "HAL");
        assertEquals(Arrays.asList("T", "Town Hall"), rows(adapter));
        Host.filter(adapter, "");
        assertEquals(Arrays.asList("C", "Cathedral", "T", "Town Hall"), rows(adapter));
        adapter.setFilterByMustSee(false);
        // With must-see off and an empty query, all eight rows are back.
        assertEquals(8, adapter.getCount());
    }

    @Test
    public void everyMatchOfTheFilterIsHighlightedInTheName() {
        SpotsAdapter adapter = adapter();
        Host.filter(adapter, "A");
        // rows: A, Art Museum, C, Cathedral, City Lake, T, Town Hall
        Spanned name = (Spanned) row(adapter, 3).getText();
        assertEquals("Cathedral", name.toString());
        // Cathedral has an a at index 1 and at index 7, so two spans are expected, each one
        // character long, such as 7 to 8.
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(1, name.getSpanStart(spans[0]));
        assertEquals(7, name.getSpanStart(spans[1]));
        assertEquals(8, name.getSpanEnd(spans[1]));
        // Spans carry one fixed, fully opaque colour.
        assertEquals(0xFF0072A2, spans[0].getForegroundColor());
        Host.filter(adapter, "");
        // Once the query is cleared, the same row has no colour spans, so highlighting does not
        // outlive the filter.
        assertEquals(0, ((Spanned) row(adapter, 3).getText()).getSpans(0, 9, ForegroundColorSpan.class).length);
    }
}
