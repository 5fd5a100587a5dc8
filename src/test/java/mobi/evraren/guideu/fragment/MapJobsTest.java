/*
 * Drives MapActivity under Robolectric against the app's installed data and tile database. It
 * covers the overview map, a single route, a single spot or event, the GPS button, and three
 * MapFragment helpers reached directly or by reflection. setUp installs data through Host and
 * waits until the copied tile database reaches the asset's size. Each test opens the activity with
 * an optional intent extra and waits for a spatial reference and a non-zero width before using map
 * coordinates. Tests interact through helpers that tap at a projected point, read the callout,
 * click it and check which activity was started next. Map state is judged by layer and graphic
 * counts and by whether a point lies at the view's centre.
 */
package mobi.evraren.guideu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.MapActivity;
import mobi.evraren.guideu.activity.POIDetailActivity;
import mobi.evraren.guideu.activity.RouteDetailActivity;
import mobi.evraren.guideu.activity.SpotDetailActivity;
import mobi.evraren.guideu.data.BaseDbObject;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.util.Util;

/** Jobs 9-12 (the map: overview, one route, one spot or event, GPS button) and MapFragment's rules. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp, and used wherever a test waits for asynchronous work through runUntil.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Gallery selections are reported as Android does (on layout, when changed), not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        host = new Host();
        host.installData();
        // The whole asset is read only to learn its byte count, which the copied file must reach
        // before the tests start.
        long size;
        try (InputStream in = app.getAssets().open("mapcache.sqlite")) {
            size = in.readAllBytes().length;
        }
        // the service copies the tile database after the resources
        File copy = new File(Util.getDbPath(app, "mapcache.sqlite"));
        host.runUntil(() -> copy.length() == size);
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so the Spinner setting is removed again
        // after each test.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Host.forgetSingletons();
    }

    /**
     * A null extra opens the overview. Otherwise the route, spot or event travels as a
     * Serializable extra.
     */
    private MapActivity open(String extra, java.io.Serializable value) {
        Intent intent = new Intent(app, MapActivity.class);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        MapView map = map(activity);
        // Every later projection and screen conversion needs a spatial reference and a laid-out
        // width, so this wait happens here once for all tests.
        host.runUntil(() -> map.getSpatialReference() != null && map.getWidth() > 0);
        return activity;
    }

    private static MapView map(MapActivity activity) {
        return (MapView) activity.findViewById(R.id.map);
    }

    private static Point at(MapView map, BaseDbObject object) {
        // Objects hold latitude and longitude, and project takes x as longitude and y as latitude,
        // hence the swapped order.
        return GeometryEngine.project(object.getLongitude(), object.getLatitude(), map.getSpatialReference());
    }

    private static void tap(MapView map, Point mapPoint) {
        // Sends a down and an up at the same screen spot 50 ms apart, then idles the main looper,
        // so the tap's effects have run before the caller checks them.
        Point s = map.toScreenPoint(mapPoint);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callout's title and content, or null while no callout is shown. */
    private static String callout(MapView map) {
        View title = map.findViewById(R.id.calloutTitle);
        // The title view can remain from an earlier callout that is now hidden, so whether the
        // callout is showing is checked too.
        if (title == null || !map.getCallout().isShowing()) {
            return null;
        }
        // Title and content are joined with " / " into the single string the assertions compare.
        return ((TextView) title).getText() + " / " + ((TextView) map.findViewById(R.id.calloutContent)).getText();
    }

    /**
     * The title's grandparent view is the one clicked, and the tests expect that click to open a
     * detail screen.
     */
    private static void clickCallout(MapView map) {
        ((View) map.findViewById(R.id.calloutTitle).getParent().getParent()).performClick();
    }

    /**
     * A point counts as centred when its screen position is within one pixel of the view's centre
     * on both axes.
     */
    private static boolean centred(MapView map, Point p) {
        Point s = map.toScreenPoint(p);
        return Math.abs(s.getX() - map.getWidth() / 2.0) < 1 && Math.abs(s.getY() - map.getHeight() / 2.0) < 1;
    }

    private Intent nextStarted(Class<?> cls) {
        // Takes the next intent recorded by the shadow application and fails unless it targets the
        // given class. With no intent recorded, the getComponent call throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A linear search by object id that returns null when no POI has that id.
     */
    private static POI poi(List<POI> pois, int id) {
        for (POI poi : pois) {
            if (poi.getObjectId() == id) {
                return poi;
            }
        }
        return null;
    }

    private List<Route> routes() {
        // A new helper on each call, so routes are read as stored in the database.
        return new DatabaseHelper(app).getAllRoutes();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overviewDrawsBasemapRoutesAndPoiLayers() {
        MapActivity activity = open(null, null);
        MapView map = map(activity);
        // basemap, three POI layers (one per category with POIs), routes on top
        host.runUntil(() -> map.getLayers().length == 5
                && ((GraphicsLayer) map.getLayers()[4]).getGraphicIDs().length == 2);
        // Renders the map into a bitmap and samples the pixel at (5, 5). Either of two colours is
        // accepted, and its hex form is the failure message.
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        // Masking with 0xffffff drops alpha, so only RGB is compared.
        int colour = shot.getPixel(5, 5) & 0xffffff;
        assertTrue(Integer.toHexString(colour), colour == 0xece6d6 || colour == 0xe2dac6);

        // a route: callout with its figures, then its detail
        tap(map, GeometryEngine.project(24.7029, 48.9108, map.getSpatialReference()));
        // The tapped point lies on the route with id 2, whose callout shows its name followed by
        // its spot count, length and duration.
        assertEquals("To the City Lake / 2 spots 2.6 km 1 h 10 min", callout(map));
        // Clicking the callout starts RouteDetailActivity with the whole route as its extra.
        clickCallout(map);
        assertEquals(2, ((Route) nextStarted(RouteDetailActivity.class)
                .getSerializableExtra(RouteDetailActivity.EXTRA_ROUTE)).getRouteId());

        // categories: untick Food & drink (and its child Cafés); Done hides their layers
        activity.getWindow().getDecorView().findViewById(R.id.menu_categories).performClick();
        // Idling lets the category dialog fragment be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.obvara.touristroutes.EventsActivity.TAG_CATEGORY_SELECTION_DIALOG");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);
        // The row is found by its name, so the test does not depend on the order of the category
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Category) list.getAdapter().getItem(i)).getName().equals("Food & drink")) {
                list.performItemClick(null, i, i);
            }
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button and an idle, the layers of the unticked categories are hidden.
        shadowOf(Looper.getMainLooper()).idle();

        List<POI> pois = new DatabaseHelper(app).getAllPOIs();
        tap(map, at(map, poi(pois, 22)));
        // POI 22 must not show its callout now that its layer is hidden. String.valueOf turns a
        // missing callout into "null", so startsWith still works.
        assertFalse(String.valueOf(callout(map)).startsWith("Square Coffee"));
        tap(map, at(map, poi(pois, 24)));
        // POI 24's layer is still shown, so its callout gives the name and the address.
        assertEquals("Local History Museum / Halytska St 4A, Ivano-Frankivsk", callout(map));
        clickCallout(map);
        assertEquals(24, ((POI) nextStarted(POIDetailActivity.class)
                .getSerializableExtra(POIDetailActivity.EXTRA_POI)).getObjectId());
    }

    @Test
    public void categoriesMenuBeforeTheCategoriesArriveDoesNothing() {
        // The activity is only created, not started, so the categories have not arrived, and the
        // menu action must add no dialog.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).create().get();
        activity.startCategorySelection();
        // Pending transactions are run first, so that a dialog added by startCategorySelection
        // would be found by the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag("com.obvara.touristroutes.EventsActivity.TAG_CATEGORY_SELECTION_DIALOG"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oneRouteShowsNumberedPinsAndGalleryAndFocusesTheSelectedSpot() {
        // The first route in the order the database returns routes.
        Route route = routes().get(0);
        MapActivity activity = open(MapActivity.EXTRA_ROUTE, route);
        MapView map = map(activity);
        Gallery gallery = (Gallery) activity.findViewById(R.id.mapGallery);
        // basemap, the route, three POI layers, the spots' pins on top
        host.runUntil(() -> gallery.getChildCount() > 0 && map.getLayers().length == 6);
        // The gallery has one bubble per spot, four here. Layer 1 holds the route line as one
        // graphic, and the top layer holds one pin per spot.
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(4, gallery.getAdapter().getCount());
        assertEquals(1, ((GraphicsLayer) map.getLayers()[1]).getGraphicIDs().length);
        assertEquals(4, ((GraphicsLayer) map.getLayers()[5]).getGraphicIDs().length);

        // a bubble laid out again at another size draws its white border at the new size
        View bubble = gallery.getChildAt(0);
        // The sample point sits one pixel inside the horizontal padding from the right edge and
        // two pixels below the same inset from the top.
        int inset = app.getResources().getDimensionPixelSize(R.dimen.bubble_horizontal_padding) + 1;
        Bitmap shot = null;
        // Lays out and draws the bubble first at its own width and then at twice that width. Only
        // the last drawing is kept, so the border is checked at the new size.
        for (int width : new int[] {bubble.getWidth(), bubble.getWidth() * 2}) {
            bubble.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bubble.getHeight(), View.MeasureSpec.EXACTLY));
            bubble.layout(0, 0, width, bubble.getHeight());
            shot = Bitmap.createBitmap(width, bubble.getHeight(), Bitmap.Config.ARGB_8888);
            bubble.draw(new Canvas(shot));
        }
        assertEquals(Integer.toHexString(Color.WHITE), Integer.toHexString(shot.getPixel(shot.getWidth() - inset, inset + 2)));

        // selecting the third spot in the gallery focuses it
        Spot museum = route.getSpots().get(2);
        gallery.setSelection(2);
        // With the real Spinner setting, the selection is reported on layout, so the looper is
        // idled before the map is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(centred(map, at(map, museum)));

        // a tap on another pin focuses that one; a tap on the focused pin opens its detail
        Spot townHall = route.getSpots().get(0);
        // Town Hall is not focused yet, so the first tap only selects it in the gallery and
        // centres it, without starting any activity.
        tap(map, at(map, townHall));
        assertEquals(0, gallery.getSelectedItemPosition());
        assertTrue(centred(map, at(map, townHall)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second tap lands on the now focused pin and opens SpotDetailActivity for spot 1.
        tap(map, at(map, townHall));
        assertEquals(1, ((Spot) nextStarted(SpotDetailActivity.class)
                .getSerializableExtra(SpotDetailActivity.EXTRA_SPOT)).getObjectId());
    }

    @Test
    public void oneSpotOrEventShowsItsPinAndCalloutOrTheOutOfAreaToast() {
        // a spot from the spots list: the route that holds it, the gallery at that spot
        Spot museum = new DatabaseHelper(app).getSpotById(3);
        // Spot 3 lies on a route, so the map opens that route with the gallery moved to the spot's
        // position, index 2.
        MapActivity activity = open(MapActivity.EXTRA_SPOT, museum);
        MapView map = map(activity);
        Gallery gallery = (Gallery) activity.findViewById(R.id.mapGallery);
        host.runUntil(() -> gallery.getChildCount() > 0 && gallery.getSelectedItemPosition() == 2);
        assertTrue(centred(map, at(map, museum)));
        // Layer 1 holds the single route line.
        assertEquals(1, ((GraphicsLayer) map.getLayers()[1]).getGraphicIDs().length);

        // an event (from its detail's address): its pin and callout, centred
        Event jazz = null;
        // Event 12 is picked out by id. If it were absent, jazz would stay null and the steps
        // below would fail.
        for (Event event : new DatabaseHelper(app).getAllEvents()) {
            if (event.getObjectId() == 12) {
                jazz = event;
            }
        }
        // Opened with EXTRA_EVENT, the callout is already showing without a wait, and the map is
        // centred on the event.
        map = map(open(MapActivity.EXTRA_EVENT, jazz));
        assertEquals("Jazz evening / Nezalezhnosti St 9, Ivano-Frankivsk", callout(map));
        assertTrue(centred(map, at(map, jazz)));
        // A tap near the top-left corner, away from the pin, closes the callout, and a tap on the
        // pin opens it again.
        tap(map, map.toMapPoint(5, 5));
        assertNull(callout(map));
        tap(map, at(map, jazz));
        assertEquals("Jazz evening / Nezalezhnosti St 9, Ivano-Frankivsk", callout(map));

        // a spot on no route, outside the map: the toast, its pin and callout, which opens the spot
        Spot kyiv = new Spot(99, 0, "Maidan Nezalezhnosti, Kyiv", null, "{}",
                "{\"x\":50.4501,\"y\":30.5234,\"spatialReference\":{\"wkid\":4326}}");
        // The name set here becomes the callout title, and the constructor's third argument
        // becomes its content.
        kyiv.setTexts("Independence Square", "");
        map = map(open(MapActivity.EXTRA_SPOT, kyiv));
        // A copy held in an effectively final variable, which the lambda below needs.
        MapView far = map;
        // The toast and the callout arrive asynchronously, so the test waits for the callout
        // before checking both.
        host.runUntil(() -> callout(far) != null);
        assertEquals(app.getString(R.string.err_point_out_of_area), ShadowToast.getTextOfLatestToast());
        assertEquals("Independence Square / Maidan Nezalezhnosti, Kyiv", callout(map));
        // The callout opens the spot's detail even though the spot lies outside the map area.
        clickCallout(map);
        assertEquals(99, ((Spot) nextStarted(SpotDetailActivity.class)
                .getSerializableExtra(SpotDetailActivity.EXTRA_SPOT)).getObjectId());
    }

    @Test
    public void gpsButtonCentresOnAFreshFixAndTurnsOffOutsideOrWhenDisabled() {
        // Fine-location permission is granted before the activity opens, so the button can start
        // the location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MapActivity activity = open(null, null);
        MapView map = map(activity);
        // the routes drawn first: their zoom would move the map after the fix
        host.runUntil(() -> map.getLayers().length == 5
                && ((GraphicsLayer) map.getLayers()[4]).getGraphicIDs().length == 2);
        View gps = activity.findViewById(R.id.btn_gps);
        // The drawable currently shown while the button is off, compared by identity after the
        // click.
        Drawable off = gps.getBackground().getCurrent();

        // A click selects the button, changes its current background drawable and starts the map's
        // location service.
        gps.performClick();
        assertTrue(gps.isSelected());
        assertNotSame(off, gps.getBackground().getCurrent());
        assertTrue(map.getLocationService().isStarted());
        // A fresh fix inside the area centres the map on that point.
        shadowOf(manager).simulateLocation(fix(48.9150, 24.7200));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(centred(map, GeometryEngine.project(24.7200, 48.9150, map.getSpatialReference())));

        // A fix far outside the area shows the out-of-area toast and turns both the button and the
        // service off.
        shadowOf(manager).simulateLocation(fix(50.4501, 30.5234));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.err_location_out_of_area), ShadowToast.getTextOfLatestToast());
        assertFalse(gps.isSelected());
        assertFalse(map.getLocationService().isStarted());

        // The button is turned on again, then the GPS provider is disabled: the gps-disabled toast
        // appears and the button and service are off once more.
        gps.performClick();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.err_gps_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(gps.isSelected());
        assertFalse(map.getLocationService().isStarted());
    }

    /**
     * Stamped with the current time, so the fix is recent when it is delivered.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void routeColourClosestVertexAndZoomEnvelope() throws Exception {
        MapActivity activity = open(null, null);
        MapView map = map(activity);
        // The fragment is found by the tag under which MapActivity adds it.
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mobi.evraren.guideu.activity.FRAGMENT_TAG_MAP");

        // RRGGBB gets alpha A0, AARRGGBB is kept, anything else is semi-transparent red
        Method colour = MapFragment.class.getDeclaredMethod("getRouteColor", Route.class);
        // getRouteColor is private, so it is reached by reflection.
        colour.setAccessible(true);
        // Worked values: 1E88E5 becomes A01E88E5, C043A047 keeps its own alpha, and both null and
        // the three-digit F00 fall back to A0FF0000.
        assertEquals(0xA01E88E5, colour.invoke(fragment, new Route(9, "1E88E5", 0, 0, 0, "{}")));
        assertEquals(0xC043A047, colour.invoke(fragment, new Route(9, "C043A047", 0, 0, 0, "{}")));
        assertEquals(0xA0FF0000, colour.invoke(fragment, new Route(9, null, 0, 0, 0, "{}")));
        assertEquals(0xA0FF0000, colour.invoke(fragment, new Route(9, "F00", 0, 0, 0, "{}")));

        // the callout's anchor: the vertex nearest the tap, the later one on a tie
        Method closest = MapFragment.class.getDeclaredMethod("getClosestPointOnPath", MultiPath.class, Point.class);
        // getClosestPointOnPath is private too. The test path runs through the vertices (0,0),
        // (10,0) and (10,10).
        closest.setAccessible(true);
        Polyline path = new Polyline();
        path.startPath(0, 0);
        path.lineTo(10, 0);
        path.lineTo(10, 10);
        // (8,1) is about 2.24 from (10,0), against 8.06 from (0,0) and 9.22 from (10,10), so
        // (10,0) is returned.
        assertEquals(10, ((Point) closest.invoke(fragment, path, new Point(8, 1))).getX(), 0);
        assertEquals(0, ((Point) closest.invoke(fragment, path, new Point(8, 1))).getY(), 0);
        // (1,9) lies at exactly sqrt(82) from both (0,0) and (10,10). The tie goes to the later
        // vertex, hence y is 10.
        assertEquals(10, ((Point) closest.invoke(fragment, path, new Point(1, 9))).getY(), 0);

        // zoom: the spots' envelope, padded by nothing, half or all of its size on each side
        ArrayList<Spot> spots = new ArrayList<Spot>(new DatabaseHelper(app).getAllSpots());
        // The expected envelope is built in map coordinates by merging each spot's projected
        // point.
        Envelope env = new Envelope();
        for (Spot spot : spots) {
            env.merge(at(map, spot));
        }
        for (int padding = 1; padding <= 3; padding++) { // ZOOM_PADDING_NONE, _SMALL, _BIG
            fragment.setZoom(spots, padding);
            assertTrue(centred(map, new Point(env.getCenterX(), env.getCenterY())));
            // The visible map height runs from the top edge's map y down to the bottom edge's.
            // Divided by the envelope's height it must give 1, 2 or 3, for example 2 when half the
            // envelope's size is added on each side.
            double height = map.toMapPoint(0, 0).getY() - map.toMapPoint(0, map.getHeight()).getY();
            assertEquals(padding, height / env.getHeight(), 0.001);
        }
    }
}
