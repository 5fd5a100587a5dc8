// Stand-in for ArcGIS Runtime for Android's Graphic, which can't be had here: a geometry with a
// symbol and attributes. Each graphic gets a unique id when made; a GraphicsLayer knows it by that
// id. Written from this app's calls.
package com.esri.core.map;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

public class Graphic {

    private static final AtomicInteger NEXT_UID = new AtomicInteger(1);

    private final int uid = NEXT_UID.getAndIncrement();
    private final Geometry geometry;
    private final Symbol symbol;
    private final Map<String, Object> attributes;
    private final InfoTemplate infoTemplate;

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, InfoTemplate infoTemplate) {
        this.geometry = geometry;
        this.symbol = symbol;
        this.attributes = attributes == null ? new HashMap<String, Object>()
                : new HashMap<String, Object>(attributes);
        this.infoTemplate = infoTemplate;
    }

    public int getUid() {
        return uid;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
