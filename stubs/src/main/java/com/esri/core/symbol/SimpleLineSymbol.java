// Stand-in for ArcGIS Runtime for Android's SimpleLineSymbol, which can't be had here: a solid
// line of an ARGB colour and a width in pixels. Written from this app's calls.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {

    private final int color;
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }
}
