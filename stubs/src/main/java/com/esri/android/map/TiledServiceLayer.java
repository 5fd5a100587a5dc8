// Stand-in for ArcGIS Runtime for Android's TiledServiceLayer, which can't be had here: a layer
// whose tiles a subclass serves from getTile, laid out by a TileInfo. Once initLayer has run, a
// MapView takes its spatial reference and extent from the first such layer, and draws the tiles
// it covers. Written from this app's calls (OfflineTiles).
package com.esri.android.map;

import com.esri.core.geometry.Point;

public abstract class TiledServiceLayer extends Layer {

    /** Tile scheme: origin, scale and resolution (map units per pixel) per level, tile size. */
    public static class TileInfo {
        final Point origin;
        final double[] scales;
        final double[] resolutions;
        final int levels;
        final int dpi;
        final int tileWidth;
        final int tileHeight;

        public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi,
                int tileWidth, int tileHeight) {
            this.origin = origin;
            this.scales = scales;
            this.resolutions = resolutions;
            this.levels = levels;
            this.dpi = dpi;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    final String url;
    TileInfo tileInfo;

    public TiledServiceLayer(String url) {
        this.url = url;
    }

    protected void setTileInfo(TileInfo tileInfo) {
        this.tileInfo = tileInfo;
    }

    /** Marks the layer ready once its tile info, extents and reference are set. */
    protected void initLayer() {
        initialized = true;
        if (mapView != null) {
            mapView.layerInitialized(this);
        }
    }

    /** The encoded image of one tile. */
    protected abstract byte[] getTile(int level, int column, int row) throws Exception;
}
