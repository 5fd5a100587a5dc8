// Stand-in for ArcGIS Runtime for Android's Symbol, which can't be had here: only the common type
// of the symbols this app gives to graphics (PictureMarkerSymbol, SimpleLineSymbol).
package com.esri.core.symbol;

public interface Symbol {
}
