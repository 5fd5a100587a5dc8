// Stand-in for ArcGIS Runtime for Android's PictureMarkerSymbol, which can't be had here: a
// picture drawn at a point, moved by an offset in pixels (y upwards). Written from this app's calls.
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {

    private final Drawable drawable;
    private float offsetX;
    private float offsetY;

    public PictureMarkerSymbol(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
