/*
 * Checks how Route turns its stored path JSON, written latitude first, into longitude-first
 * geometry in wkid 4326, both as a JSON string and as a Polyline. Repeated calls must give the
 * same output, so a second call must not swap the numbers back. It also checks how a route finds a
 * spot's index among the spots added to it.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    private static final String GEOM = "{\"paths\":[[[48.9226,24.7111],[48.9221,24.7102],[48.9187,24.7056]]],\"spatialReference\":{\"wkid\":900913}}";

    /**
     * Lists a polyline's vertices as x,y pairs separated by spaces, so coordinate order and vertex
     * count are compared in one string.
     */
    private static String points(Polyline line) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.getPointCount(); i++) {
            b.append(line.getPoint(i).getX()).append(',').append(line.getPoint(i).getY()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void geometryComesOutAsLongitudeLatitudeEveryTime() {
        Route route = new Route(1, "1E88E5", 1850, 0, 45, GEOM);
        String swapped = "{\"paths\":[[[24.7111,48.9226],[24.7102,48.9221],[24.7056,48.9187]]],\"spatialReference\":{\"wkid\":4326}}";
        assertEquals(swapped, route.getGeomJSON());
        // A second call must return the same swapped text, not the original again.
        assertEquals(swapped, route.getGeomJSON());
        String expected = "24.7111,48.9226 24.7102,48.9221 24.7056,48.9187";
        assertEquals(expected, points((Polyline) route.getEsriGeometry()));
        // a second drawing of the same route
        assertEquals(expected, points((Polyline) route.getEsriGeometry()));
    }

    @Test
    public void aCoordinateThatStartsAnotherOneSwapsOnlyItself() {
        // 48.9 is the start of 48.92 and 24.7 the start of 24.71, yet each pair must still come
        // out as its own two numbers, swapped.
        Route route = new Route(3, null, 0, 0, 0, "{\"paths\":[[[48.9,24.7],[48.92,24.71]]],\"spatialReference\":{\"wkid\":900913}}");
        assertEquals("24.7,48.9 24.71,48.92", points((Polyline) route.getEsriGeometry()));
    }

    private static Spot spot(int id) {
        return new Spot(id, 0, null, null, "{}", "{}");
    }

    @Test
    public void spotIndexFindsTheSpotByIdOrAnswersMinusOne() {
        Route route = new Route(2, null, 0, 0, 0, GEOM);
        route.addSpot(spot(4));
        route.addSpot(spot(5));
        // The index follows the order in which spots were added. New Spot objects with the same
        // ids are passed, so spots are matched by id, not by instance.
        assertEquals(1, route.getSpotIndex(spot(5)));
        assertEquals(0, route.getSpotIndex(spot(4)));
        assertEquals(-1, route.getSpotIndex(spot(1)));
    }
}
