package mobi.evraren.guideu.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.evraren.guideu.util.Util;

/** OfflineTiles: the conf in assets/mapdata/mapcache, and the tile lookup with its fallback. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A tile database in place of the copied mapcache.sqlite; rows are {level, column, row (from the top)}. */
    private OfflineTiles tiles(int[]... rows) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Util.getDbPath(app, "mapcache.sqlite"), null);
        db.execSQL("CREATE TABLE tiles (level INTEGER, row INTEGER, column INTEGER, image BLOB, type TEXT, color TEXT)");
        for (int[] r : rows) {
            // stored bottom-up (TMS), as the tile cache keeps them
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?, 'tile', NULL)",
                    new Object[] {r[0], (1 << r[0]) - r[2] - 1, r[1], new byte[] {(byte) r[0]}});
        }
        db.close();
        return new OfflineTiles(app, "mapcache");
    }

    @Test
    public void confGivesExtentReferenceAndLevels() {
        OfflineTiles layer = tiles();
        Envelope extent = layer.getFullExtent();
        assertEquals(549700, extent.getXMin(), 0);
        assertEquals(5411300, extent.getYMin(), 0);
        assertEquals(555800, extent.getXMax(), 0);
        assertEquals(5417100, extent.getYMax(), 0);

        MapView map = new MapView(app, null);
        map.layout(0, 0, 100, 100);
        map.addLayer(layer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3301, map.getSpatialReference().getID());
        // the view's resolution stays within the conf's levels: 4000 down to 1.953125 map units per pixel
        map.setResolution(0.5);
        assertEquals(1.953125, map.toMapPoint(1, 0).getX() - map.toMapPoint(0, 0).getX(), 1e-9);
        map.setResolution(10000);
        assertEquals(4000, map.toMapPoint(1, 0).getX() - map.toMapPoint(0, 0).getX(), 1e-9);
    }

    @Test
    public void missingTileFallsBackToTheCoveringTileAtMostThreeLevelsUp() throws Exception {
        OfflineTiles layer = tiles(new int[] {11, 1020, 1160}, new int[] {10, 511, 580},
                new int[] {7, 63, 72});
        assertArrayEquals(new byte[] {11}, layer.getTile(11, 1020, 1160));
        // (1023, 1161) lies in (511, 580) on level 10
        assertArrayEquals(new byte[] {10}, layer.getTile(11, 1023, 1161));
        // only level 7 covers (1016, 1160): four levels up, one more than the fallbacks allowed
        assertNull(layer.getTile(11, 1016, 1160));
        assertArrayEquals(new byte[] {7}, layer.getTile(10, 508, 580));
    }
}
