// Stand-in for ArcGIS Runtime for Android's MapView, which can't be had here: a ViewGroup that
// keeps layers in drawing order (first = bottom) and a view state (centre, resolution in map units
// per pixel). Its spatial reference and first extent come from the first initialised
// TiledServiceLayer; it then reports STATUS.INITIALIZED, with itself as source, on the main
// looper. Screen and map coordinates are converted through the view's size, centre and
// resolution. It draws the tiles of its visible tiled layers that the view covers, fetched with
// getTile at the level nearest its resolution (graphics are not drawn); the callout's content is
// shown as its child. Written from this app's calls (MapFragment, map_fragment_layout).
package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class MapView extends ViewGroup {

    private final List<Layer> layers = new ArrayList<Layer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callout callout = new Callout(this);
    private LocationService locationService;
    private OnStatusChangedListener statusListener;

    private TiledServiceLayer baseLayer;
    private SpatialReference spatialReference;
    private boolean initialized;

    private Point center;
    private double resolution = Double.NaN;
    /** Extent to fit once the view has a size. */
    private Envelope pendingExtent;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void addLayer(Layer layer) {
        addLayer(layer, layers.size());
    }

    /** Inserts the layer at the index in the drawing order (0 = bottom). */
    public void addLayer(Layer layer, int index) {
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        layer.mapView = this;
        if (layer instanceof TiledServiceLayer && layer.initialized) {
            layerInitialized((TiledServiceLayer) layer);
        }
        invalidate();
    }

    public Layer[] getLayers() {
        return layers.toArray(new Layer[layers.size()]);
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListener = listener;
    }

    /** Whether the map has reported STATUS.INITIALIZED (as it does, just before the report). */
    public boolean isLoaded() {
        return initialized;
    }

    /** The first tiled layer's reference, once it is initialised; null before. */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Callout getCallout() {
        return callout;
    }

    public LocationService getLocationService() {
        if (locationService == null) {
            locationService = new LocationService(this);
        }
        return locationService;
    }

    /** Moves the centre; animation is not done. */
    public void centerAt(Point point, boolean animated) {
        if (point == null) {
            return;
        }
        center = new Point(point.getX(), point.getY());
        viewChanged();
    }

    /** Map units per screen pixel, kept within the base layer's levels. */
    public void setResolution(double resolution) {
        this.resolution = clampResolution(resolution);
        pendingExtent = null;
        viewChanged();
    }

    /** Centres on the envelope and fits it into the view (once the view has a size). */
    public void setExtent(Envelope extent) {
        if (extent == null || extent.isEmpty()) {
            return;
        }
        center = new Point(extent.getCenterX(), extent.getCenterY());
        if (getWidth() > 0 && getHeight() > 0) {
            fit(extent);
        } else {
            pendingExtent = extent;
        }
        viewChanged();
    }

    /** The map point under the screen pixel, or null while the view has no centre or resolution. */
    public Point toMapPoint(float screenX, float screenY) {
        if (!hasViewState()) {
            return null;
        }
        return new Point(center.getX() + (screenX - getWidth() / 2.0) * resolution,
                center.getY() - (screenY - getHeight() / 2.0) * resolution);
    }

    /** The screen pixel of the map point, or null while the view has no centre or resolution. */
    public Point toScreenPoint(Point mapPoint) {
        if (!hasViewState() || mapPoint == null) {
            return null;
        }
        return new Point(getWidth() / 2.0 + (mapPoint.getX() - center.getX()) / resolution,
                getHeight() / 2.0 - (mapPoint.getY() - center.getY()) / resolution);
    }

    /** Moves the map with a drag of dx, dy screen pixels. */
    void panBy(float dx, float dy) {
        if (hasViewState()) {
            center = new Point(center.getX() - dx * resolution, center.getY() + dy * resolution);
            viewChanged();
        }
    }

    /** Called when a tiled layer in this view becomes ready; the first one sets up the view. */
    void layerInitialized(TiledServiceLayer layer) {
        if (baseLayer != null) {
            return;
        }
        baseLayer = layer;
        spatialReference = layer.defaultSpatialReference;
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    private void initialize() {
        Envelope extent = baseLayer.initialExtent != null ? baseLayer.initialExtent : baseLayer.fullExtent;
        if (center == null && extent != null) {
            setExtent(extent);
        }
        initialized = true;
        if (statusListener != null) {
            statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
        }
    }

    private boolean hasViewState() {
        return center != null && resolution > 0 && getWidth() > 0 && getHeight() > 0;
    }

    private void fit(Envelope extent) {
        double r = Math.max(extent.getWidth() / getWidth(), extent.getHeight() / getHeight());
        if (r > 0 || Double.isNaN(resolution)) {
            resolution = clampResolution(r);
        }
        pendingExtent = null;
    }

    private double clampResolution(double r) {
        if (baseLayer == null || baseLayer.tileInfo == null || baseLayer.tileInfo.resolutions == null
                || baseLayer.tileInfo.resolutions.length == 0) {
            return r;
        }
        double min = Double.MAX_VALUE;
        double max = 0;
        for (double level : baseLayer.tileInfo.resolutions) {
            min = Math.min(min, level);
            max = Math.max(max, level);
        }
        return Math.max(min, Math.min(max, r));
    }

    private void viewChanged() {
        requestLayout();
        invalidate();
    }

    /** Draws the tiles of each visible, initialised tiled layer, bottom layer first. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasViewState()) {
            return;
        }
        for (Layer layer : layers) {
            if (layer instanceof TiledServiceLayer && layer.visible && layer.initialized
                    && ((TiledServiceLayer) layer).tileInfo != null
                    && ((TiledServiceLayer) layer).tileInfo.resolutions.length > 0) {
                drawTiles(canvas, (TiledServiceLayer) layer);
            }
        }
    }

    /** Each tile the view covers at the level nearest the view's resolution, scaled to it. */
    private void drawTiles(Canvas canvas, TiledServiceLayer layer) {
        TiledServiceLayer.TileInfo info = layer.tileInfo;
        int level = 0;
        for (int i = 1; i < info.resolutions.length; i++) {
            if (Math.abs(Math.log(info.resolutions[i] / resolution))
                    < Math.abs(Math.log(info.resolutions[level] / resolution))) {
                level = i;
            }
        }
        double width = info.tileWidth * info.resolutions[level];
        double height = info.tileHeight * info.resolutions[level];
        Point topLeft = toMapPoint(0, 0);
        Point bottomRight = toMapPoint(getWidth(), getHeight());
        int firstColumn = (int) Math.max(0, Math.floor((topLeft.getX() - info.origin.getX()) / width));
        int lastColumn = (int) Math.floor((bottomRight.getX() - info.origin.getX()) / width);
        int firstRow = (int) Math.max(0, Math.floor((info.origin.getY() - topLeft.getY()) / height));
        int lastRow = (int) Math.floor((info.origin.getY() - bottomRight.getY()) / height);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                byte[] bytes;
                try {
                    bytes = layer.getTile(level, column, row);
                } catch (Exception e) {
                    continue;
                }
                Bitmap tile = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (tile != null) {
                    Point corner = toScreenPoint(new Point(info.origin.getX() + column * width,
                            info.origin.getY() - row * height));
                    canvas.drawBitmap(tile, null, new RectF((float) corner.getX(), (float) corner.getY(),
                            (float) (corner.getX() + width / resolution),
                            (float) (corner.getY() + height / resolution)), null);
                    tile.recycle();
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            if (pendingExtent != null) {
                fit(pendingExtent);
            } else if (initialized && Double.isNaN(resolution) && baseLayer.fullExtent != null) {
                fit(baseLayer.fullExtent);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == callout.content) {
                int maxWidth = callout.maxWidth > 0 ? Math.min(callout.maxWidth, width) : width;
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /** The callout content sits centred above its anchor, raised by the callout's offset. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child == callout.content) {
                Point anchor = toScreenPoint(callout.anchor);
                int x = anchor == null ? (getWidth() - w) / 2 : (int) Math.round(anchor.getX());
                int y = anchor == null ? getHeight() / 2 : (int) Math.round(anchor.getY());
                int left = x - w / 2 + callout.offsetX;
                int bottom = y - callout.offsetY;
                child.layout(left, bottom - h, left + w, bottom);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }
}
