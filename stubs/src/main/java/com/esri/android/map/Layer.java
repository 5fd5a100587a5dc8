// Stand-in for ArcGIS Runtime for Android's Layer, which can't be had here: the base of the layers
// a MapView holds, with visibility, extents and a default spatial reference. Written from this
// app's calls (OfflineTiles sets the extents and reference; MapFragment reads the full extent).
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public abstract class Layer {

    /** The view the layer was added to, or null. */
    MapView mapView;
    boolean visible = true;
    boolean initialized;
    Envelope fullExtent;
    Envelope initialExtent;
    SpatialReference defaultSpatialReference;

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    protected void setFullExtent(Envelope fullExtent) {
        this.fullExtent = fullExtent;
    }

    protected void setInitialExtent(Envelope initialExtent) {
        this.initialExtent = initialExtent;
    }

    protected void setDefaultSpatialReference(SpatialReference sr) {
        this.defaultSpatialReference = sr;
    }

    /** Releases the layer; it is no longer initialised. */
    public void recycle() {
        initialized = false;
    }
}
