/*
 * Checks how Spot reads its contact fields and coordinates from the two JSON strings given to its
 * constructor. Contacts come from the phone, email and www keys, latitude from x and longitude
 * from y. A missing key gives null, or 0 for a coordinate. Text that is not JSON gives the same
 * null and 0 without throwing.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDbObjectTest {

    @Test
    public void contactsAndCoordinatesComeFromTheirJsonKeys() {
        Spot spot = new Spot(1, 1, "Square 1", null, "{\"phone\":\"+380\",\"email\":\"a@b.org\",\"www\":\"www.b.org\"}",
                "{\"x\":48.9226,\"y\":24.7111,\"spatialReference\":{\"wkid\":4326}}");
        assertEquals("+380", spot.getPhone());
        assertEquals("a@b.org", spot.getEmail());
        assertEquals("www.b.org", spot.getHomepage());
        assertEquals(48.9226, spot.getLatitude(), 0);
        assertEquals(24.7111, spot.getLongitude(), 0);
    }

    @Test
    public void missingKeysAndBrokenJsonGiveNullAndZero() {
        // The coordinate JSON has x but no y, so only longitude falls back to 0.
        Spot partial = new Spot(2, 0, null, null, "{\"www\":\"www.b.org\"}", "{\"x\":48.9}");
        assertNull(partial.getPhone());
        assertNull(partial.getEmail());
        assertEquals(0, partial.getLongitude(), 0);
        Spot broken = new Spot(3, 0, null, null, "not json", "not json");
        assertNull(broken.getHomepage());
        assertEquals(0, broken.getLatitude(), 0);
    }
}
