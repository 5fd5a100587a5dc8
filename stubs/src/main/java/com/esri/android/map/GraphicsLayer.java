// Stand-in for ArcGIS Runtime for Android's GraphicsLayer, which can't be had here: graphics kept
// by id (the graphic's uid), in the order added, with hit-testing in screen pixels through the
// MapView's transform. Written from this app's calls (MapFragment).
package com.esri.android.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

public class GraphicsLayer extends Layer {

    private final LinkedHashMap<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();

    /** Symbols given with updateGraphic, replacing the graphic's own for drawing. */
    private final Map<Integer, Symbol> symbols = new HashMap<Integer, Symbol>();

    public GraphicsLayer() {
        initialized = true;
    }

    /** Adds the graphic and returns its id. */
    public synchronized int addGraphic(Graphic graphic) {
        graphics.put(graphic.getUid(), graphic);
        changed();
        return graphic.getUid();
    }

    /** The graphic with this id, or null. */
    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    /** Draws the graphic with this id with another symbol. */
    public synchronized void updateGraphic(int id, Symbol symbol) {
        if (graphics.containsKey(id)) {
            symbols.put(id, symbol);
            changed();
        }
    }

    /** Ids of all graphics, in the order added. */
    public synchronized int[] getGraphicIDs() {
        int[] ids = new int[graphics.size()];
        int i = 0;
        for (Integer id : graphics.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    /** Ids of the graphics within tolerance pixels of the screen point, topmost first. */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        return getGraphicIDs(x, y, tolerance, Integer.MAX_VALUE);
    }

    /**
     * Ids of at most max graphics within tolerance pixels of the screen point, topmost (last added)
     * first. A hidden layer, or one not in an initialised map, hits nothing. Points are hit within
     * the tolerance of their location, polylines and polygon outlines within it of a segment.
     */
    public synchronized int[] getGraphicIDs(float x, float y, int tolerance, int max) {
        List<Integer> hits = new ArrayList<Integer>();
        if (visible && mapView != null) {
            List<Graphic> list = new ArrayList<Graphic>(graphics.values());
            for (int i = list.size() - 1; i >= 0 && hits.size() < max; i--) {
                Graphic graphic = list.get(i);
                if (hit(graphic.getGeometry(), x, y, tolerance)) {
                    hits.add(graphic.getUid());
                }
            }
        }
        int[] ids = new int[hits.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hits.get(i);
        }
        return ids;
    }

    private boolean hit(Geometry geometry, float x, float y, int tolerance) {
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        if (geometry instanceof Point) {
            Point s = mapView.toScreenPoint((Point) geometry);
            return s != null && Math.hypot(s.getX() - x, s.getY() - y) <= tolerance;
        }
        if (geometry instanceof MultiPath) {
            MultiPath path = (MultiPath) geometry;
            boolean closed = geometry instanceof Polygon;
            for (int p = 0; p < path.getPathCount(); p++) {
                int start = path.getPathStart(p);
                int end = path.getPathEnd(p);
                Point first = mapView.toScreenPoint(path.getPoint(start));
                if (first == null) {
                    return false;
                }
                Point previous = first;
                if (end - start == 1 && segmentDistance(x, y, first, first) <= tolerance) {
                    return true;
                }
                for (int i = start + 1; i < end; i++) {
                    Point current = mapView.toScreenPoint(path.getPoint(i));
                    if (segmentDistance(x, y, previous, current) <= tolerance) {
                        return true;
                    }
                    previous = current;
                }
                if (closed && segmentDistance(x, y, previous, first) <= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double segmentDistance(double x, double y, Point a, Point b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            t = ((x - a.getX()) * dx + (y - a.getY()) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        return Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy));
    }

    private void changed() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }
}
