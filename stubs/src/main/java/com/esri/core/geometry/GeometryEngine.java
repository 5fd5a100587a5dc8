// Stand-in for ArcGIS Runtime for Android's GeometryEngine, which can't be had here. It shadows
// esri-geometry-api's class of the same name (the app's classes come first on the class path), so
// it keeps the one method of that class the app calls, jsonToGeometry(JsonParser), doing what the
// library does, and adds the Runtime's project methods, handed on to proj4j. Only the methods
// this app calls are here: other esri-geometry-api classes that call GeometryEngine themselves
// (the OGC wrappers, Java serialization of geometries) are not supported with this on the path.
package com.esri.core.geometry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonParser;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GeometryEngine {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
    private static final Map<String, CoordinateTransform> TRANSFORMS =
            new ConcurrentHashMap<String, CoordinateTransform>();
    private static final SpatialReference WGS84 = SpatialReference.create(4326);

    /** Esri JSON (a geometry with an optional spatialReference) to a geometry. */
    public static MapGeometry jsonToGeometry(JsonParser parser) {
        return OperatorImportFromJson.local().execute(Geometry.Type.Unknown, parser);
    }

    /**
     * Projects a Point, Envelope or multi-vertex geometry (Polyline, Polygon, MultiPoint) vertex by
     * vertex into a new geometry. A null reference on either side gives the geometry back as is.
     */
    public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
        if (geometry == null || inputSR == null || outputSR == null) {
            return geometry;
        }
        String from = crsName(inputSR);
        String to = crsName(outputSR);
        if (from.equals(to) || geometry.isEmpty()) {
            return geometry.copy();
        }
        CoordinateTransform transform = transform(from, to);
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            ProjCoordinate c = transform(transform, p.getX(), p.getY());
            return new Point(c.x, c.y);
        }
        if (geometry instanceof Envelope) {
            Envelope env = (Envelope) geometry;
            Envelope result = new Envelope();
            double[][] corners = {
                    {env.getXMin(), env.getYMin()}, {env.getXMin(), env.getYMax()},
                    {env.getXMax(), env.getYMin()}, {env.getXMax(), env.getYMax()}};
            for (double[] corner : corners) {
                ProjCoordinate c = transform(transform, corner[0], corner[1]);
                result.merge(new Point(c.x, c.y));
            }
            return result;
        }
        if (geometry instanceof MultiVertexGeometry) {
            MultiVertexGeometry result = (MultiVertexGeometry) geometry.copy();
            for (int i = 0; i < result.getPointCount(); i++) {
                Point2D xy = result.getXY(i);
                ProjCoordinate c = transform(transform, xy.x, xy.y);
                result.setXY(i, new Point2D(c.x, c.y));
            }
            return result;
        }
        throw new IllegalArgumentException("Cannot project a " + geometry.getType());
    }

    /** Projects WGS84 longitude (x) and latitude (y) into the given reference. */
    public static Point project(double x, double y, SpatialReference sr) {
        return (Point) project(new Point(x, y), WGS84, sr);
    }

    private static ProjCoordinate transform(CoordinateTransform transform, double x, double y) {
        ProjCoordinate out = new ProjCoordinate();
        // proj4j's transforms keep working state, so one is used by one thread at a time.
        synchronized (transform) {
            transform.transform(new ProjCoordinate(x, y), out);
        }
        return out;
    }

    private static CoordinateTransform transform(String from, String to) {
        String key = from + ">" + to;
        CoordinateTransform transform = TRANSFORMS.get(key);
        if (transform == null) {
            transform = TRANSFORM_FACTORY.createTransform(CRS_FACTORY.createFromName(from),
                    CRS_FACTORY.createFromName(to));
            TRANSFORMS.put(key, transform);
        }
        return transform;
    }

    private static String crsName(SpatialReference sr) {
        int wkid = sr.getID();
        if (wkid == 900913 || wkid == 102100 || wkid == 102113) {
            wkid = 3857;
        }
        if (wkid <= 0) {
            throw new IllegalArgumentException("Spatial reference without a wkid: " + sr.getText());
        }
        return "EPSG:" + wkid;
    }
}
