/*
 * Builds LayerInfo objects by hand, with POIs that all share one position, and checks hasData and
 * the lookup of a POI by its id.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LayerInfo: a map layer is drawn only with a name and POIs; taps find their POI by id. */
@RunWith(RobolectricTestRunner.class)
public class LayerInfoTest {

    private static POI poi(int id) {
        return new POI(id, 0, "", null, "{}", "{\"x\":48.92,\"y\":24.71}", 3, null);
    }

    @Test
    public void hasDataNeedsANameAndPoisAndPoisAreFoundById() {
        // A named layer with no POIs yet reports no data.
        LayerInfo museums = new LayerInfo(3, "Museums", null);
        assertFalse(museums.hasData());
        POI first = poi(24);
        museums.addObject(first);
        museums.addObject(poi(25));
        assertTrue(museums.hasData());
        // An empty name keeps hasData false even after a POI is added.
        LayerInfo unnamed = new LayerInfo(4, "", null);
        unnamed.addObject(poi(26));
        assertFalse(unnamed.hasData());

        // The lookup returns the very instance that was added. An id added only to another layer
        // gives null.
        assertSame(first, museums.getPOIByPoiId(24));
        assertNull(museums.getPOIByPoiId(26));
    }
}
