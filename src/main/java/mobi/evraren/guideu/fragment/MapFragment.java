/*
 * Shows an offline tile basemap with routes, route spots, one event or spot pin, and extra POI
 * layers, and turns map taps into callouts, spot focus and detail screens. The fragment arguments
 * decide what is drawn: a route, an event, or neither, in which case all routes come from a
 * loader. Drawing needs the map's spatial reference, so each drawing path runs when the map
 * reports INITIALIZED or when loader data arrives after that, whichever comes second. Coordinates
 * are WGS84 latitude/longitude, projected from wkid 4326 into the map's reference before use.
 * Graphics carry attribute maps (object id, route id, colour, spot order) that the tap listener
 * reads back to find the tapped object.
 */
package mobi.evraren.guideu.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationService;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import ee.mobi.scrolls.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.POIDetailActivity;
import mobi.evraren.guideu.activity.RouteDetailActivity;
import mobi.evraren.guideu.activity.SpotDetailActivity;
import mobi.evraren.guideu.adapter.SpotGalleryAdapter;
import mobi.evraren.guideu.data.BaseDbObject;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.LayerInfo;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.loader.LayerLoader;
import mobi.evraren.guideu.loader.RoutesLoader;
import mobi.evraren.guideu.map.OfflineTiles;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

/**
 * Acts as loader callback for both list loaders and as status listener for its own MapView, which
 * is how it learns the map has a spatial reference to draw into.
 */
public class MapFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List>, OnStatusChangedListener {

    public static final String ARG_EVENT =
            "mobi.evraren.guideu.fragment.ARG_EVENT";

    public static final String ARG_ROUTE =
            "mobi.evraren.guideu.fragment.ARG_ROUTE";

    public static final String ARG_SPOT =
            "mobi.evraren.guideu.fragment.ARG_SPOT";

    /**
     * Name passed to OfflineTiles when the basemap layer is built in configureMap.
     */
    private static final String MAP_NAME = "mapcache";

    /**
     * The KEY_ constants are attribute keys stored on graphics; the tap listener and focusSpot
     * read them back, so a key written here must match the key read there.
     */
    private static final String KEY_ROUTE_COLOR =
            "mobi.evraren.guideu.fragment.fragment.KEY_ROUTE_COLOR";

    private static final String KEY_ROUTE_ID =
            "mobi.evraren.guideu.fragment.fragment.KEY_ROUTE_ID";

    private static final String KEY_OBJECT_ID =
            "mobi.evraren.guideu.fragment.fragment.KEY_OBJECT_ID";

    /**
     * Holds the spot's position in the list handed to addRouteSpotsToMap; focusSpot compares it
     * with the focused spot's index to pick visited or unvisited pins.
     */
    private static final String KEY_SPOT_DISPLAY_ORDER =
            "mobi.evraren.guideu.fragment.fragment.KEY_SPOT_DISPLAY_ORDER";

    public static final String KEY_SPOT_LABEL =
            "mobi.evraren.guideu.fragment.fragment.KEY_SPOT_LABEL";

    /**
     * Used as a pixel height for bitmaps and label placement, and as a dp value for the callout
     * offset in two of the displayCallout methods.
     */
    private static final int DESIRED_POI_PIN_HEIGHT = 32;

    private static final float ROUTE_LINE_DEFAULT_WIDTH = 4.0f;

    private static final float ROUTE_LINE_HIGHLIGHTED_WIDTH = 6.0f;

    /**
     * Values accepted by setZoom: NONE fits the spots exactly, SMALL adds half the envelope's
     * width and height on each side, BIG adds the full width and height.
     */
    private static final int ZOOM_PADDING_NONE = 1;

    private static final int ZOOM_PADDING_SMALL = 2;

    private static final int ZOOM_PADDING_BIG = 3;

    /**
     * Passed to MapView.setResolution, that is, map units per screen pixel, for the close-up views
     * of a single object or of a route opened from a spot.
     */
    private static final double CLOSE_UP_RESOLUTION = 2.7;

    /**
     * Loader ids; onCreateLoader and onLoadFinished tell the two list loaders apart by these
     * values.
     */
    private static final int LOADER_ROUTES = 4;

    private static final int LOADER_ADDITIONAL_LAYERS = 5;

    protected final Log log = Log.getInstance(MapFragment.class);

    private MapView map = null;

    private OfflineTiles basemapLayer;

    /**
     * Filled only by the routes loader; read by onStatusChanged when the map initialises after the
     * data arrived, and by the tap handler to match tapped route graphics.
     */
    private List<Route> routes;

    private GraphicsLayer routeLayer;

    /**
     * Spots of the one route whose pins are on spotsLayer; null until addRouteSpotsToMap runs, and
     * the tap handler skips spot hit-testing while it is null or empty.
     */
    private List<Spot> spots;

    /**
     * The event or spot shown alone; kept so a tap on its pin can show the same callout again.
     */
    private BaseDbObject singleObject;

    private GraphicsLayer spotsLayer;

    /**
     * Maps a spot's object id to the uid of its graphic on spotsLayer.
     */
    private HashMap<Integer, Integer> spotGraphicMap;

    private Gallery gallery;

    /**
     * Makes only the first fresh fix after enabling recentre the map; disableLocationService
     * resets it so the next enable recentres again.
     */
    private boolean firstLocationReceived = false;

    /**
     * Set when the fragment opens with a route argument.
     */
    private Route selectedRoute;

    private ImageButton buttonGps;

    private LocationService ls;

    private Callout mapcallout;

    private View calloutView;

    /**
     * The route graphic currently drawn red and wide; its stored colour attribute lets the next
     * tap restore the normal symbol.
     */
    private Graphic highlightedRouteGraphic;

    /**
     * Created only by addSingleObjectToMap; the tap handler hit-tests it first when it exists.
     */
    private GraphicsLayer singleGraphicLayer;

    /**
     * Keyed by layer id so onLayerSelectionDone can apply the per-category visibility stored in
     * shared preferences; replaced on each createAdditionalLayers call.
     */
    private HashMap<Integer, GraphicsLayer> graphicLayerMap;

    private List<LayerInfo> additionalLayers;

    /**
     * Any of the three may be null; onCreateView and onStatusChanged pick the display mode from
     * which are set, route taking precedence over event.
     */
    public static MapFragment newInstance(Route route, Spot spot, Event event) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ROUTE, route);
        args.putSerializable(ARG_SPOT, spot);
        args.putSerializable(ARG_EVENT, event);
        MapFragment f = new MapFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from XML are not applied against
        // a container.
        View v = inflater.inflate(R.layout.map_fragment_layout, null);
        // One callout view is reused by every displayCallout call, which rewrites its texts and
        // click listener each time.
        calloutView = inflater.inflate(R.layout.map_callout, container, false);
        // The map and its basemap and route layers must exist before any loader callback can draw
        // into them.
        configureMap(v);
        Route route = (Route) getArgumentsOrThrow().getSerializable(ARG_ROUTE);
        Event event = (Event) getArgumentsOrThrow().getSerializable(ARG_EVENT);
        // The routes loader runs only when neither a route nor an event was passed; with a route,
        // that route alone is drawn on INITIALIZED.
        if (route == null && event == null) {
            getLoaderManager().initLoader(LOADER_ROUTES, null, this);
        }

        // POI layers load in every mode.
        getLoaderManager().initLoader(LOADER_ADDITIONAL_LAYERS, null, this);
        buttonGps = (ImageButton) v.findViewById(R.id.btn_gps);
        buttonGps.setVisibility(View.VISIBLE);
        buttonGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state doubles as the on/off flag for location tracking.
                if (buttonGps.isSelected()) {
                    disableLocationService();
                } else {
                    enableLocationService();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops GPS updates so the listener cannot touch the map after the fragment is gone.
        disableLocationService();
    }

    private void disableLocationService() {
        firstLocationReceived = false;
        // ls is null until tracking was first enabled, so this guards a stop before any start.
        if (ls != null && ls.isStarted()) {
            ls.stop();
        }
        buttonGps.setSelected(false);
    }

    /**
     * Fetches the map's location service, turns off auto-pan so the map recentres only through the
     * listener's own logic, then starts updates.
     */
    private void enableLocationService() {
        log.d("EnableLoacationService");
        buttonGps.setSelected(true);
        ls = map.getLocationService();
        ls.setAutoPan(false);
        ls.setLocationListener(new LocationListener() {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                log.d("onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String s) {
                log.d("onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                // A disabled provider shows a message and turns tracking off, which also deselects
                // the button.
                Toast.makeText(getSherlockActivity(), getString(R.string.err_gps_disabled), Toast.LENGTH_SHORT).show();
                stopLocationServiceWithRunnable();
            }

            @Override
            public void onLocationChanged(Location loc) {
                log.d("Loaction received; lat: " + loc.getLatitude() + " lng: " + loc.getLongitude() + " "
                        + new Date(loc.getTime()).toString());
                double locy = loc.getLatitude();
                double locx = loc.getLongitude();
                Point wgspoint = new Point(locx, locy);
                // Projects the fix from WGS84 (wkid 4326) into the map's reference so it can be
                // compared with the basemap extent and centred on.
                Geometry resultPoint = GeometryEngine.project(wgspoint,
                        SpatialReference.create(4326), map.getSpatialReference());
                // A fix outside the offline basemap's full extent has no tiles to show, so
                // tracking is stopped with a message instead of moving the map there.
                if (!basemapLayer.getFullExtent().contains((Point) resultPoint)) {
                    Toast.makeText(getSherlockActivity(), getString(R.string.err_location_out_of_area), Toast.LENGTH_SHORT)
                            .show();
                    stopLocationServiceWithRunnable();
                } else {
                    // if this is the first location and it is at most 10 minutes old,
                    // recenter the map on that location
                    if (!firstLocationReceived && new Date(loc.getTime())
                            .after(new Date(new Date().getTime() - (10 * 60 * 1000)))) {
                        // An open callout is hidden before the recentre and shown again after it,
                        // so it stays up across the move.
                        boolean calloutShowing = false;
                        if (mapcallout != null && mapcallout.isShowing()) {
                            calloutShowing = true;
                        }
                        if (calloutShowing) {
                            mapcallout.hide();
                        }
                        map.centerAt((Point) resultPoint, false);
                        if (calloutShowing) {
                            mapcallout.show();
                        }
                        firstLocationReceived = true;
                    }
                }
            }
        });
        ls.start();
    }

    /**
     * Posts the stop to the main looper instead of running it inside the listener callback;
     * disableLocationService changes the GPS button, a view. Nothing is posted when the fragment
     * is detached.
     */
    private void stopLocationServiceWithRunnable() {
        if (getActivity() != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    disableLocationService();
                }
            });
        }
    }

    @Override
    public Loader<List> onCreateLoader(int i, Bundle bundle) {
        if (i == LOADER_ADDITIONAL_LAYERS) {
            // LayerLoader builds the POI layer list shown by createAdditionalLayers.
            return new LayerLoader(getSherlockActivity(), 5L);
        } else if (i == LOADER_ROUTES) {
            return new RoutesLoader(getSherlockActivity());
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List> listLoader, List data) {
        if (listLoader.getId() == LOADER_ADDITIONAL_LAYERS) {
            this.additionalLayers = data;
            // The list is kept even when the map view is missing or not initialised yet, because
            // tap handling reads additionalLayers to find POIs. onStatusChanged draws it later.
            if (map != null && map.isLoaded()) {
                createAdditionalLayers(additionalLayers);
            }
        } else if (listLoader.getId() == LOADER_ROUTES) {
            // Kept even when not drawn yet so onStatusChanged and the tap handler can use it
            // later.
            this.routes = data;
            // Drawing projects into the map's spatial reference: before INITIALIZED,
            // onStatusChanged draws the routes.
            if (map.isLoaded()) {
                addAllRoutes(this.routes);
            }
        }
    }

    /**
     * If a spot was given, shows the route containing it (or the spot alone).
     * Otherwise shows all the routes in the system.
     */
    private void addAllRoutes(List<Route> routes) {
        // Collects every route's spots so the all-routes view can be zoomed to fit them.
        ArrayList<Spot> allSpots = new ArrayList<Spot>();
        if (routes != null) {
            for (Route route : routes) {
                // With a spot argument, the first route whose getSpotIndex does not return -1 is
                // drawn with its spots and gallery, and the method returns; later routes are not
                // drawn.
                if (getArgumentsOrThrow().getSerializable(ARG_SPOT) != null) {
                    int index = route.getSpotIndex((Spot) getArgumentsOrThrow().getSerializable(ARG_SPOT));
                    if (index != -1) {
                        addRouteToMap(route);
                        addRouteSpotsToMap(route.getSpots());
                        configureGallery(route.getSpots());
                        // Zooms in before the gallery selection; the selection listener then calls
                        // focusSpot, which centres on the spot and marks earlier spots visited.
                        map.setResolution(CLOSE_UP_RESOLUTION);
                        gallery.setSelection(index);
                        return;
                    }
                } else {
                    // configure map to show all routes and spots
                    addRouteToMap(route);
                    allSpots.addAll(route.getSpots());
                }
            }
        }
        // Reached with a spot argument only when no route contains that spot, so the spot is shown
        // alone with no routes.
        if (getArgumentsOrThrow().getSerializable(ARG_SPOT) != null) {
            addSingleObjectToMap((BaseDbObject) getArgumentsOrThrow().getSerializable(ARG_SPOT));
        } else {
            // With no spot argument all routes are drawn and the view fits all their spots; an
            // empty spot list leaves the extent unchanged.
            setZoom(allSpots, ZOOM_PADDING_BIG);
        }
    }

    /**
     * Shows one object as a red pin, centres and zooms on it when it lies inside the basemap, and
     * opens its callout straight away.
     */
    private void addSingleObjectToMap(BaseDbObject object) {
        singleObject = object;
        // create geometry from coordinates
        double locy = object.getLatitude();
        double locx = object.getLongitude();
        Point wgspoint = new Point(locx, locy);
        Geometry resultPoint = GeometryEngine
                .project(wgspoint, SpatialReference.create(4326),
                        map.getSpatialReference());
        // create graphic
        Map<String, Object> args = new HashMap<String, Object>();
        // The object id attribute matches the one on spot and POI graphics.
        args.put(KEY_OBJECT_ID, object.getObjectId());
        Drawable dr = getResources().getDrawable(R.drawable.pin_red);
        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
        // Scales the red pin to a fixed 41 by 32 bitmap, independent of the resource's own size.
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 41, DESIRED_POI_PIN_HEIGHT, true));
        PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
        // Offsets the marker by a quarter of its width and half its height, so the symbol is not
        // centred on the point.
        sym.setOffsetX(d.getIntrinsicWidth() / 4);
        sym.setOffsetY(d.getIntrinsicHeight() / 2);
        // An object outside the offline area still gets its pin and callout, but the map does not
        // move there.
        if (basemapLayer.getFullExtent().contains((Point) resultPoint)) {
            map.centerAt((Point) resultPoint, false);
            map.setResolution(CLOSE_UP_RESOLUTION);
        } else {
            Toast.makeText(getSherlockActivity(), getString(R.string.err_point_out_of_area), Toast.LENGTH_SHORT).show();
        }
        Graphic graphic = new Graphic(resultPoint, sym, args, null);
        singleGraphicLayer = new GraphicsLayer();
        singleGraphicLayer.addGraphic(graphic);
        // A new layer is added on each call; the field keeps the newest one for tap hit-testing.
        map.addLayer(singleGraphicLayer);
        displayCallout(singleObject, resultPoint);
    }

    private void addRouteToMap(Route route) {
        log.d("Adding route: " + route.getName());
        int lineColor = getRouteColor(route);
        // Route id and line colour are stored on the graphic so a tap can find the Route and later
        // restore the original colour after highlighting.
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(KEY_ROUTE_ID, route.getRouteId());
        attrs.put(KEY_ROUTE_COLOR, lineColor);
        // The route geometry is given in WGS84 and projected into the map's reference before
        // drawing.
        Geometry lineGeom = GeometryEngine.project(route.getEsriGeometry(), SpatialReference.create(4326),
                map.getSpatialReference());
        SimpleLineSymbol linesym = new SimpleLineSymbol(lineColor, ROUTE_LINE_DEFAULT_WIDTH);
        Graphic graph = new Graphic(lineGeom, linesym, attrs, null);
        // add the graphic to graphics layer
        routeLayer.addGraphic(graph);
    }

    /**
     * Builds an ARGB int from the route's hex colour string. Six digits get an "A0" alpha prefix,
     * eight are used as given, anything else falls back to semi-transparent red.
     */
    private int getRouteColor(Route route) {
        // get route color
        String routeColor;
        String color = route.getColor();
        if (color != null && color.length() == 6) {
            routeColor = ("A0" + color).toLowerCase();
        } else if (color != null && color.length() == 8) {
            routeColor = color.toLowerCase();
        } else {
            // A0FF0000 - semi-transparent red
            routeColor = "a0ff0000";
        }
        // Parsed as a long because values with a high alpha byte exceed int range. Example:
        // "00ff00" becomes "a000ff00", which is 2684420864 as a long and casts to the int whose
        // bits are 0xA000FF00.
        return (int) Long.parseLong(routeColor, 16);
    }

    @Override
    public void onLoaderReset(Loader<List> listLoader) {

    }

    /**
     * Builds one graphics layer per LayerInfo that has data, with all its POIs drawn using that
     * layer's icon, and records each layer by id for visibility toggling and tap lookup.
     */
    public void createAdditionalLayers(List<LayerInfo> additionalLayers) {
        graphicLayerMap = new HashMap<Integer, GraphicsLayer>();
        for (LayerInfo additionalLayer : additionalLayers) {
            // draw only if there are POIs
            if (additionalLayer.hasData()) {
                // create a new graphics layer to draw pois for this additional layer
                GraphicsLayer gfxLayer = new GraphicsLayer();
                Drawable d = null;
                try {
                    // The icon is a URI string read through the content resolver, so it may point
                    // to a file or content provider rather than an app resource.
                    Uri uri = Uri.parse(additionalLayer.getIcon());
                    InputStream inputStream = getSherlockActivity().getContentResolver().openInputStream(uri);
                    Drawable img = Drawable.createFromStream(inputStream, uri.toString());
                    inputStream.close();
                    Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
                    // Keeps the icon's aspect ratio at a fixed 32 pixel height. Example: a 64 by
                    // 48 icon has aspect 1.333, giving a 42 by 32 bitmap.
                    float aspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
                            (int) (DESIRED_POI_PIN_HEIGHT * aspect), DESIRED_POI_PIN_HEIGHT, true));
                } catch (IOException e) {
                    // On a read failure the error is logged and d stays null when the symbol below
                    // is built.
                    log.e("createAdditionalLayers", e);
                }
                PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
                // One symbol instance is shared by every POI graphic of this layer.
                sym.setOffsetY(DESIRED_POI_PIN_HEIGHT / 2);

                for (POI poi : additionalLayer.getObjects()) {
                    // create geometry from coordinates
                    double locy = poi.getLatitude();
                    double locx = poi.getLongitude();
                    Point wgspoint = new Point(locx, locy);
                    Geometry resultPoint = GeometryEngine.project(wgspoint, SpatialReference.create(4326),
                            map.getSpatialReference());
                    // create graphic
                    if (resultPoint != null) {
                        Map<String, Object> poiArgs = new HashMap<String, Object>();
                        // The POI id is stored as an Integer; the tap handler casts this attribute
                        // back to Integer and looks the POI up with it.
                        poiArgs.put(KEY_OBJECT_ID, new Integer(poi.getObjectId()));
                        Graphic graphic = new Graphic(resultPoint, sym, poiArgs, null);
                        gfxLayer.addGraphic(graphic);
                    }
                }

                graphicLayerMap.put(new Integer(additionalLayer.getLayerId()), gfxLayer);

                // add additional layer below the topmost layer
                Layer[] layers = map.getLayers();
                if (layers != null && layers.length > 0) {
                    map.addLayer(gfxLayer, layers.length - 1);
                } else {
                    map.addLayer(gfxLayer);
                }
                // Starting visibility comes from the same per-category preference that
                // onLayerSelectionDone reads.
                gfxLayer.setVisible(SharedPrefsHelper.isCategorySelected(getActivity(),
                        additionalLayer.getLayerId()));
                log.d("Added an additional singleGraphicLayer for " + additionalLayer.getLayerName());
            }
        }
    }

    /**
     * Reapplies the saved category selection to every POI layer. graphicLayerMap must have been
     * built by createAdditionalLayers first. Any open callout is hidden, since it may belong to a
     * POI that is now hidden.
     */
    public void onLayerSelectionDone() {
        log.d("onLayerSelectionDone");
        for (Map.Entry<Integer, GraphicsLayer> entry : graphicLayerMap.entrySet()) {
            entry.getValue().setVisible(SharedPrefsHelper.isCategorySelected(getActivity(), entry.getKey()));
        }
        if (mapcallout != null && mapcallout.isShowing()) {
            mapcallout.hide();
        }
    }

    /**
     * Sets up the callout style and width, the tap listener and status listener, then adds the
     * basemap and route layer. Layer order matters: the basemap is index 0 and routes are drawn
     * above it.
     */
    private void configureMap(View parentView) {
        log.d("Configuring map");
        map = (MapView) parentView.findViewById(R.id.map);
        mapcallout = map.getCallout();
        mapcallout.setStyle(R.xml.calloutstyle);
        // getDimension gives pixels already
        mapcallout.setMaxWidth((int) getResources().getDimension(R.dimen.callout_width));
        // The listener is a MapOnTouchListener subclass, so the map's own pan and zoom gestures
        // keep working alongside the single-tap handling.
        map.setOnTouchListener(new MyTouchListener(getSherlockActivity(), map));
        map.setOnStatusChangedListener(this);
        basemapLayer = new OfflineTiles(getActivity(), MAP_NAME);
        map.addLayer(basemapLayer);
        routeLayer = new GraphicsLayer();
        map.addLayer(routeLayer);
    }

    @Override
    public void onStatusChanged(Object o, STATUS status) {
        // Only the MapView's own INITIALIZED event triggers drawing; other sources and statuses
        // are ignored.
        if (o == map && status == STATUS.INITIALIZED) {
            log.d("onStatusChanged; INITIALIZED");
            Route route = (Route) getArgumentsOrThrow().getSerializable(ARG_ROUTE);
            // Precedence: a route argument wins, then an event, then routes that already arrived
            // from the loader. If the loader finishes later, onLoadFinished draws them instead.
            if (route != null) {
                // show route spots and go to first spot
                selectedRoute = route;
                addRouteToMap(route);
                addRouteSpotsToMap(route.getSpots());
                configureGallery(route.getSpots());
                // Small padding leaves half the spots' width and height as margin on each side.
                setZoom(route.getSpots(), ZOOM_PADDING_SMALL);
            } else {
                Event event = (Event) getArgumentsOrThrow().getSerializable(ARG_EVENT);
                if (event != null) {
                    // just display the event pin and don't show spots for route
                    addSingleObjectToMap(event);
                } else if (routes != null) {
                    // the routes loaded before the map was initialised
                    addAllRoutes(routes);
                }
            }
            // the layers loaded before the map was initialised
            if (additionalLayers != null) {
                createAdditionalLayers(additionalLayers);
            }
        }
    }

    /**
     * Draws the numbered pins for one route's spots on a new layer, numbering from 1 in list
     * order.
     */
    private void addRouteSpotsToMap(ArrayList<Spot> spots) {
        this.spots = spots;
        spotsLayer = new GraphicsLayer();
        // Create a HashMap to hold the corresponding uids of graphics and spot objectId
        spotGraphicMap = new HashMap<Integer, Integer>();
        int order = 0;
        for (Spot spot : spots) {
            // create geometry from coordinates
            double locy = spot.getLatitude();
            double locx = spot.getLongitude();
            Point wgspoint = new Point(locx, locy);
            Geometry resultPoint = GeometryEngine.project(wgspoint, SpatialReference.create(4326),
                    map.getSpatialReference());
            // create graphic
            Map<String, Object> args = new HashMap<String, Object>();
            // create args
            args.put(KEY_OBJECT_ID, spot.getObjectId());
            // The label uses indexOf, so it equals order + 1 unless the list holds the same spot
            // twice, when both copies get the first copy's number.
            args.put(KEY_SPOT_LABEL, spots.indexOf(spot) + 1);
            args.put(KEY_SPOT_DISPLAY_ORDER, order);
            // create a symbol
            Drawable d = createSpotPin(getResources().getDrawable(R.drawable.poi_unvisited),
                    String.valueOf(spots.indexOf(spot) + 1));
            PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
            // Offsets the pin by half its height, so it is not centred on the point.
            sym.setOffsetY(d.getIntrinsicHeight() / 2);
            // create graphic
            Graphic graphic = new Graphic(resultPoint, sym, args, null);
            // add the graphic to spotsLayer
            spotsLayer.addGraphic(graphic);
            // add the graphic uid and object id to the HashMap
            spotGraphicMap.put(spot.getObjectId(), graphic.getUid());
            order++;
        }
        // add the spotsLayer to map
        map.addLayer(spotsLayer);
    }

    /**
     * Renders the pin image onto a 32 by 32 ARGB bitmap and writes the label in white bold text
     * over it; returns null when no image is given.
     */
    private BitmapDrawable createSpotPin(Drawable img, String label) {
        BitmapDrawable drawable = null;
        if (img != null) {
            Bitmap canvasBitmap = Bitmap.createBitmap(DESIRED_POI_PIN_HEIGHT, DESIRED_POI_PIN_HEIGHT, Bitmap.Config
                    .ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setFakeBoldText(true);
            paint.setTextSize(16f);
            // Stretches the pin image to fill the whole 32 by 32 canvas, whatever its own size.
            img.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            img.draw(canvas);
            // Centre-aligned text at x 16 with its baseline at y 18, two pixels below the middle,
            // so a one- or two-digit number sits near the centre.
            canvas.drawText(label, DESIRED_POI_PIN_HEIGHT / 2, (DESIRED_POI_PIN_HEIGHT / 2) + 2, paint);
            drawable = new BitmapDrawable(getResources(), canvasBitmap);
        }
        return drawable;
    }

    /**
     * padding can be ZOOM_PADDING_NONE, ZOOM_PADDING_SMALL or ZOOM_PADDING_BIG
     */
    public void setZoom(ArrayList<Spot> locationArray, int padding) {
        if ((locationArray != null) && (locationArray.size() >= 1)) {
            Envelope env = new Envelope();
            // create an envelope that contains all the spots
            for (Spot location : locationArray) {
                // This GeometryEngine.project overload takes longitude and latitude directly and
                // returns a point in the map's reference.
                Point point = GeometryEngine.project(location.getLongitude(), location.getLatitude(),
                        map.getSpatialReference());
                env.merge(point);
            }
            Envelope expandedEnv = new Envelope();
            double xPadding = 0;
            double yPadding = 0;
            // Example: spots spanning x 100 to 300 become -100 to 500 with BIG, 0 to 400 with
            // SMALL, and stay 100 to 300 with NONE, since both paddings remain 0.
            if (padding == ZOOM_PADDING_BIG) {
                // expand envelope with the current width and height
                xPadding = env.getXMax() - env.getXMin();
                yPadding = env.getYMax() - env.getYMin();
            } else if (padding == ZOOM_PADDING_SMALL) {
                // expand with half of width and height
                xPadding = env.getXMax() - env.getCenterX();
                yPadding = env.getYMax() - env.getCenterY();
            }
            // with both scenarios, recenter the map
            expandedEnv.setXMin(env.getXMin() - xPadding);
            expandedEnv.setYMin(env.getYMin() - yPadding);
            expandedEnv.setXMax(env.getXMax() + xPadding);
            expandedEnv.setYMax(env.getYMax() + yPadding);
            map.setExtent(expandedEnv);
        }
    }

    /**
     * Redraws every spot pin relative to the focused spot: the focused one becomes active and the
     * map animates to it, earlier ones in list order become visited, later ones unvisited.
     */
    private void focusSpot(Spot spot) {
        // Iterate through every graphic in the spotsLayer
        int[] graphicIDs = spotsLayer.getGraphicIDs();
        for (int i = 0; i < graphicIDs.length; i++) {
            Graphic g = spotsLayer.getGraphic(graphicIDs[i]);
            // The label is rebuilt from the stored display order so redrawn pins keep their
            // original numbers.
            String label = String.valueOf(((Integer) g.getAttributes().get(KEY_SPOT_DISPLAY_ORDER)) + 1);
            if (spot.getObjectId() == ((Integer) g.getAttributes().get(KEY_OBJECT_ID))) {
                // create updated symbol
                Drawable d = createSpotPin(getResources().getDrawable(R.drawable.poi_active), label);
                PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
                sym.setOffsetY(d.getIntrinsicHeight() / 2);
                spotsLayer.updateGraphic(graphicIDs[i], sym);
                map.centerAt((Point) g.getGeometry(), true);
            } else {
                // create updated symbol
                if (((Integer) g.getAttributes().get(KEY_SPOT_DISPLAY_ORDER)) < spots.indexOf(spot)) {
                    // create updated symbol
                    Drawable d = createSpotPin(getResources().getDrawable(R.drawable.poi_visited), label);
                    PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
                    sym.setOffsetY(d.getIntrinsicHeight() / 2);
                    spotsLayer.updateGraphic(graphicIDs[i], sym);
                } else {
                    Drawable d = createSpotPin(getResources().getDrawable(R.drawable.poi_unvisited), label);
                    PictureMarkerSymbol sym = new PictureMarkerSymbol(d);
                    sym.setOffsetY(d.getIntrinsicHeight() / 2);
                    spotsLayer.updateGraphic(graphicIDs[i], sym);
                }
            }
        }
        // Keeps the gallery in step with the map. When focusSpot was itself started by the gallery
        // listener, this selects the same position again.
        gallery.setSelection(spots.indexOf(spot));
    }

    /**
     * ****************************************************************************
     * <p/>
     * Routines for establishing behavior on spot gallery.
     */
    private void configureGallery(final List<Spot> spots) {
        // The gallery is in the fragment's view, so this can only run once onCreateView has
        // returned and getView is not null.
        gallery = (Gallery) getView().findViewById(R.id.mapGallery);
        gallery.setVisibility(View.VISIBLE);
        gallery.setAdapter(new SpotGalleryAdapter(getSherlockActivity(), spots));
        // True only when the fragment was opened with a route and nothing else; only then is the
        // first selection delayed.
        final boolean startsWithRoute = getArgumentsOrThrow().getSerializable(ARG_ROUTE) != null
                && getArgumentsOrThrow().getSerializable(ARG_EVENT) == null
                && getArgumentsOrThrow().getSerializable(ARG_SPOT) == null;
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int selectionCount = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                // In route-only mode the first selection, which arrives when the adapter is set,
                // is deferred 3.5 seconds so the whole-route zoom from onStatusChanged stays
                // visible before the map moves to the first spot.
                if (!startsWithRoute || selectionCount > 0) {
                    focusSpot(spots.get(position));
                } else {
                    if (selectionCount == 0) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed focus runs only if the fragment is still attached
                                // and has a view, since the user may have left within the 3.5
                                // seconds.
                                if (MapFragment.this.isAdded() && MapFragment.this.getView() != null) {
                                    focusSpot(spots.get(position));
                                }
                            }
                        }, 3500);
                    }
                }
                selectionCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on a gallery item opens the detail screen for that spot.
                Intent intent = new Intent(getSherlockActivity(), SpotDetailActivity.class);
                intent.putExtra(SpotDetailActivity.EXTRA_SPOT, spots.get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Handles single taps by hit-testing the layers in priority order: single pin, route spots,
     * POI layers, then route lines. The first hit shows its callout or focus and returns. Every
     * branch returns false.
     */
    class MyTouchListener extends MapOnTouchListener {

        public MyTouchListener(Context context, MapView view) {
            super(context, view);
        }

        @Override
        public boolean onSingleTap(MotionEvent e) {
            // Each tap first clears the previous callout and any route highlight, so a tap on
            // empty map only resets the view.
            mapcallout.hide();
            if (highlightedRouteGraphic != null) {
                // Restores the highlighted route's colour from its KEY_ROUTE_COLOR attribute at
                // the default width.
                routeLayer.updateGraphic(highlightedRouteGraphic.getUid(),
                        new SimpleLineSymbol(((Integer) highlightedRouteGraphic.getAttributes().get(KEY_ROUTE_COLOR)),
                                ROUTE_LINE_DEFAULT_WIDTH));
                highlightedRouteGraphic = null;
            }
            // Check for singleGraphicLayer first. It is not null when
            // a single event or spot is displayed.
            if (singleGraphicLayer != null) {
                // The 32 is the hit tolerance in screen pixels, and the last argument limits the
                // result to one graphic.
                int[] singleGraphicLayerIDs = singleGraphicLayer.getGraphicIDs(e.getX(), e.getY(), 32, 1);
                if (singleGraphicLayerIDs.length != 0) {
                    Graphic graphic = singleGraphicLayer.getGraphic(singleGraphicLayerIDs[0]);
                    map.centerAt((Point) graphic.getGeometry(), false);
                    displayCallout(singleObject, graphic.getGeometry());
                    return false;
                }
            }
            // Now check for route spots. These are set when a single route
            // with its spots is displayed
            if (spots != null && spots.size() > 0) {
                // spotsLayer was created together with spots, so a non-empty spots list means the
                // layer exists.
                int[] spotsLayerIDs = spotsLayer.getGraphicIDs(e.getX(), e.getY(), 32, 1);
                if (spotsLayerIDs != null && spotsLayerIDs.length > 0) {
                    Integer objectId = (Integer) spotsLayer.getGraphic(spotsLayerIDs[0]).getAttributes()
                            .get(KEY_OBJECT_ID);
                    for (Spot onespot : spots) {
                        if (objectId.intValue() == onespot.getObjectId()) {
                            // A tap on the spot already selected in the gallery opens its detail
                            // screen; a tap on any other spot only focuses it.
                            if (gallery.getSelectedItemPosition() == spots.indexOf(onespot)) {
                                // If the spot clicked is already in focus, open details
                                Intent intent = new Intent(getSherlockActivity(), SpotDetailActivity.class);
                                intent.putExtra(SpotDetailActivity.EXTRA_SPOT, onespot);
                                startActivity(intent);
                                return false;
                            }
                            // Focus the spot
                            focusSpot(onespot);
                            return false;
                        }
                    }
                }
            }
            // Check the additional POI layers
            if (graphicLayerMap != null && !graphicLayerMap.isEmpty()) {
                for (GraphicsLayer gfxLayer : graphicLayerMap.values()) {
                    // This overload has no result limit, but only the first hit is used.
                    int[] layerIDs = gfxLayer.getGraphicIDs(e.getX(), e.getY(), 32);
                    if (layerIDs != null && layerIDs.length > 0) {
                        // get graphic associated with this id
                        Graphic g = gfxLayer.getGraphic(layerIDs[0]);
                        Integer poiId = (Integer) g.getAttributes().get(KEY_OBJECT_ID);
                        // find the POI for the tapped graphic
                        POI poi = null;
                        // The POI is found by searching every loaded layer for the id stored on
                        // the graphic.
                        for (LayerInfo additionalLayer : additionalLayers) {
                            poi = additionalLayer.getPOIByPoiId(poiId);
                            if (poi != null) {
                                break;
                            }
                        }
                        if (poi != null) {
                            map.centerAt((Point) g.getGeometry(), false);
                            displayCallout(poi, g);
                            return false;

                        }
                    }
                }
            }
            // Route lines are tappable only in the all-routes modes, that is, without a route
            // argument.
            if (routes != null && routes.size() > 0 && getArgumentsOrThrow().getSerializable(ARG_ROUTE) == null) {
                int[] layerIDs = routeLayer.getGraphicIDs(e.getX(), e.getY(), 32, 1);
                if (layerIDs != null && layerIDs.length > 0) {
                    Graphic graphic = routeLayer.getGraphic(layerIDs[0]);
                    // Check which route is clicked
                    for (Route singleRoute : routes) {
                        // Matches the tapped graphic's stored route id against the loaded routes.
                        if (singleRoute.getRouteId() == ((Integer) graphic.getAttributes().get(KEY_ROUTE_ID))
                                .intValue()) {
                            // Get the clicked point from the event
                            MultiPath path = (MultiPath) graphic.getGeometry();
                            // The callout is anchored on the route vertex closest to the tap,
                            // converted from screen to map coordinates, so it sits on the line
                            // itself.
                            Point click = map.toMapPoint(e.getX(), e.getY());
                            Point pointOnPath = getClosestPointOnPath(path, click);
                            map.centerAt(pointOnPath, false);
                            displayCallout(singleRoute, pointOnPath);
                            // The tapped route is redrawn red at 6 and remembered, so the next tap
                            // can put back its stored colour at width 4.
                            routeLayer.updateGraphic(layerIDs[0], new SimpleLineSymbol(Color.RED,
                                    ROUTE_LINE_HIGHLIGHTED_WIDTH));
                            highlightedRouteGraphic = graphic;
                            break;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the path vertex nearest to click, not a point between vertices. Distances are keys
     * to their vertices, and the smallest is looked up at the end. An empty path returns null,
     * since the lookup uses -1.
     */
    private Point getClosestPointOnPath(MultiPath path, Point click) {
        HashMap<Double, Point> distances = new HashMap<Double, Point>();
        double distance = -1;
        // Example: click at (0,0) and vertices (3,4) and (1,1) give squared distances 25 and 2, so
        // (1,1) is returned.
        for (int i = 0; i < path.getPointCount(); i++) {
            if (distance == -1) {
                distance = calculateDistanceBetweenPoints(click, path.getPoint(i));
                distances.put(distance, path.getPoint(i));
            } else {
                double currentDistance = calculateDistanceBetweenPoints(click, path.getPoint(i));
                distances.put(currentDistance, path.getPoint(i));
                if (currentDistance < distance) {
                    distance = currentDistance;
                }
            }
        }
        return distances.get(distance);
    }

    private double calculateDistanceBetweenPoints(Point p1, Point p2) {
        // Squared Euclidean distance; the square root is skipped because only comparisons are
        // needed.
        return Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2);
    }

    /**
     * Fills the shared callout with the route's name, spot count, length and duration and opens it
     * with no offset, since it is anchored on the line rather than on a pin.
     */
    private void displayCallout(final Route route, Point mapPoint) {
        // Retrieve the callout view
        TextView routeNameTextView = (TextView) calloutView.findViewById(R.id.calloutTitle);
        TextView routeDetailsTextView = (TextView) calloutView.findViewById(R.id.calloutContent);
        routeNameTextView.setText(route.getName());
        // The spot count is passed twice: once to pick the plural form and once as the format
        // argument.
        String spotCountStr = getResources().getQuantityString(R.plurals.text_route_spot_count,
                route.getSpotCount(), route.getSpotCount());
        String lenghtStr = getResources().getString(R.string.text_route_length, route.getLengthInKilometres());
        String durationStr = route.getDuration(getSherlockActivity());
        String str = String.format("%s %s %s", spotCountStr, lenghtStr, durationStr);
        routeDetailsTextView.setText(str);

        // Each call replaces the click listener, so the callout always opens the route it is
        // showing.
        calloutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getSherlockActivity(), RouteDetailActivity.class);
                intent.putExtra(RouteDetailActivity.EXTRA_ROUTE, route);
                startActivity(intent);
            }
        });
        ((ImageView) calloutView.findViewById(R.id.balloon_disclosure)).setVisibility(View.GONE);
        mapcallout.setOffset(0, 0);
        mapcallout.show(mapPoint, calloutView);
    }

    /**
     * Shows name and address for an event or spot anchored on its pin; only a Spot opens a detail
     * screen when the callout is tapped.
     */
    private void displayCallout(final BaseDbObject singleObject, Geometry geometry) {
        // Retrieve the callout view
        TextView titleTextView = (TextView) calloutView.findViewById(R.id.calloutTitle);
        TextView detailsTextView = (TextView) calloutView.findViewById(R.id.calloutContent);
        titleTextView.setText(singleObject.getName());
        detailsTextView.setText(singleObject.getAddress());
        ((ImageView) calloutView.findViewById(R.id.balloon_disclosure)).setVisibility(View.GONE);

        calloutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleObject instanceof Spot) {
                    Intent intent = new Intent(getSherlockActivity(), SpotDetailActivity.class);
                    intent.putExtra(SpotDetailActivity.EXTRA_SPOT, singleObject);
                    startActivity(intent);
                }
            }
        });
        // Moves the callout up by the pin height in dp converted to pixels, so it sits above the
        // marker instead of covering it.
        mapcallout.setOffset(0, Util.fromDpToPixels(getSherlockActivity(), DESIRED_POI_PIN_HEIGHT));
        mapcallout.show((Point) geometry, calloutView);
    }

    /**
     * Shows the POI's name and address above its pin; tapping the callout opens the POI detail
     * screen.
     */
    private void displayCallout(final POI poi, Graphic graphic) {
        // Retrieve the callout view
        TextView titleTextView = (TextView) calloutView.findViewById(R.id.calloutTitle);
        TextView detailsTextView = (TextView) calloutView.findViewById(R.id.calloutContent);
        titleTextView.setText(poi.getName());
        detailsTextView.setText(poi.getAddress());
        ((ImageView) calloutView.findViewById(R.id.balloon_disclosure)).setVisibility(View.GONE);

        calloutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getSherlockActivity(), POIDetailActivity.class);
                intent.putExtra(POIDetailActivity.EXTRA_POI, poi);
                startActivity(intent);
            }
        });
        mapcallout.setOffset(0, Util.fromDpToPixels(getSherlockActivity(), DESIRED_POI_PIN_HEIGHT));
        // The callout is anchored on the tapped graphic's geometry, projected when the layer was
        // built.
        mapcallout.show((Point) graphic.getGeometry(), calloutView);
    }

}
