/*
 * A tiled map layer that serves tiles from a local SQLite database. The constructor resolves the
 * database path and calls parseConf, which opens the database and reads the full extent from
 * conf.cdi in the assets. It then reads the origin, tile size, DPI, WKID and levels of detail from
 * conf.xml and passes the resulting tile scheme to the layer through initMap. For each tile the
 * layer calls getTile, which serializes access on a lock, reopens the database if it is closed,
 * queries one row, closes the database again, and falls back to coarser levels when the result is
 * the blank image. Two static slots each hold one shared instance, one for detail use and one for
 * full-map use; each is created lazily and released by its destroy method.
 */
package mobi.evraren.guideu.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import ee.mobi.scrolls.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mobi.evraren.guideu.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OfflineTiles extends TiledServiceLayer {
    public static final Log log = Log.getInstance("OfflineTiles");

    /**
     * Filled by parseConf from the two configuration files and read once by initMap; they keep
     * their defaults if parsing fails.
     */
    private Envelope fullExtent;
    private Point mapOrigin;
    /**
     * Indexed by level of detail; both arrays have length levels.
     */
    private double[] scales;
    private double[] resolutions;
    private int levels;
    private int tileDPI;
    private int tileCols;
    private int tileRows;
    private int tileWKID;
    File blankImage;
    byte[] blankImageBytes;

    /**
     * Opened in parseConf, closed after every tile lookup and reopened by openDatabase before the
     * next one.
     */
    private SQLiteDatabase database;

    String cacheName;
    String cacheLocation;
    private String databasePath;
    private static OfflineTiles detailsInstance = null;
    private static OfflineTiles fullMapInstance = null;

    Boolean offline = false;

    /**
     * Serializes getTile, so only one thread at a time opens, queries and closes the shared
     * database handle.
     */
    private final Object lock = new Object();

    /**
     * Any exception from parseConf, including a failed database open, is printed and swallowed, so
     * construction always returns but the layer may have no tile scheme.
     */
    public OfflineTiles(Context context, String cacheLocation) {
        super(cacheLocation);
        this.offline = true;
        this.databasePath = Util.getDbPath(context, cacheLocation + ".sqlite");
        this.cacheLocation = cacheLocation;
        try {
            parseConf(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the layer on the first call only; later cacheLocation arguments are ignored until
     * destoryDetailsInstance clears the slot.
     */
    public static OfflineTiles getInstanceForDetails(Context context, String cacheLocation) {
        if (detailsInstance == null) {
            detailsInstance = new OfflineTiles(context, cacheLocation);
        }
        return detailsInstance;
    }

    /**
     * Recycles the layer before dropping it, so the next getInstanceForDetails call builds a new
     * one from the configuration files.
     */
    public static void destoryDetailsInstance() {
        if (detailsInstance != null) {
            detailsInstance.recycle();
            detailsInstance = null;
        }
    }

    /**
     * Same lazy pattern as the details slot, but kept in a separate slot so the two layers never
     * share state.
     */
    public static OfflineTiles getInstanceForFullMap(Context context, String cacheLocation) {
        if (fullMapInstance == null) {
            fullMapInstance = new OfflineTiles(context, cacheLocation);
        }
        return fullMapInstance;
    }

    public static void destoryFullMapInstance() {
        if (fullMapInstance != null) {
            fullMapInstance.recycle();
            fullMapInstance = null;
        }
    }

    /**
     * Reads both files from mapdata/<cacheLocation>/ in the assets. Each value is the text of the
     * first element with that tag anywhere in the document, so a missing tag throws a
     * NullPointerException; the catch below prints it, and initMap is then skipped.
     */
    public void parseConf(Context context) throws IOException {
        String confXMLPath = "mapdata/" + cacheLocation + File.separator + "conf.xml";
        String confCDIPath = "mapdata/" + cacheLocation + File.separator + "conf.cdi";
        // Opened outside the try, so an open failure reaches the constructor's catch rather than
        // the one below.
        this.database = SQLiteDatabase.openDatabase(this.databasePath, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream file = context.getAssets().open(confCDIPath);
            Document doc = docBuilder.parse(file);

            // Parsing conf.cdi
            NodeList nsMinX = doc.getElementsByTagName("XMin");
            double minX = Double.valueOf(nsMinX.item(0).getFirstChild().getNodeValue());

            NodeList nsMinY = doc.getElementsByTagName("YMin");
            double minY = Double.valueOf(nsMinY.item(0).getFirstChild().getNodeValue());

            NodeList nsMaxX = doc.getElementsByTagName("XMax");
            double maxX = Double.valueOf(nsMaxX.item(0).getFirstChild().getNodeValue());

            NodeList nsMaxY = doc.getElementsByTagName("YMax");
            double maxY = Double.valueOf(nsMaxY.item(0).getFirstChild().getNodeValue());
            this.fullExtent = new Envelope(minX, minY, maxX, maxY);
            file.close();

            // Parsing conf.xml
            file = context.getAssets().open(confXMLPath);
            doc = docBuilder.parse(file);

            NodeList nsX = doc.getElementsByTagName("X");
            double originX = Double.valueOf(nsX.item(0).getFirstChild().getNodeValue());

            NodeList nsY = doc.getElementsByTagName("Y");
            double originY = Double.valueOf(nsY.item(0).getFirstChild().getNodeValue());
            this.mapOrigin = new Point(originX, originY);

            NodeList nsTileRows = doc.getElementsByTagName("TileRows");
            this.tileRows = Integer.valueOf(nsTileRows.item(0).getFirstChild().getNodeValue());

            NodeList nsTileCols = doc.getElementsByTagName("TileCols");
            this.tileCols = Integer.valueOf(nsTileCols.item(0).getFirstChild().getNodeValue());

            NodeList nsDPI = doc.getElementsByTagName("DPI");
            this.tileDPI = Integer.valueOf(nsDPI.item(0).getFirstChild().getNodeValue());

            NodeList nsWKID = doc.getElementsByTagName("WKID");
            this.tileWKID = Integer.valueOf(nsWKID.item(0).getFirstChild().getNodeValue());

            // Every child of the first LODInfos element counts as one level, and within each level
            // the second child must hold the scale and the third the resolution. The file must
            // therefore have no other nodes, such as whitespace text, between them. Example: three
            // level children give levels 3 and two arrays of length 3.
            NodeList nsLODInfos = doc.getElementsByTagName("LODInfos");
            NodeList lodInfos = nsLODInfos.item(0).getChildNodes();
            this.levels = lodInfos.getLength();

            this.scales = new double[this.levels];
            this.resolutions = new double[this.levels];

            for (int j = 0; j < levels; j++) {
                Node lod = lodInfos.item(j);
                NodeList list = lod.getChildNodes();
                this.scales[j] = Double.valueOf(list.item(1).getFirstChild().getNodeValue());
                this.resolutions[j] = Double.valueOf(list.item(2).getFirstChild().getNodeValue());
            }

            file.close();

            // Reached only when both files parsed without error.
            initMap();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the spatial reference from the WKID, uses the full extent as both the full and the
     * initial extent, and sets the tile scheme before initLayer is called.
     */
    private void initMap() {
        SpatialReference spatialReference = SpatialReference.create(tileWKID);

        setDefaultSpatialReference(spatialReference);
        setFullExtent(fullExtent);
        setInitialExtent(fullExtent);

        setTileInfo(new TileInfo(mapOrigin, scales, resolutions, levels, tileDPI, tileCols,
                tileRows));
        super.initLayer();
    }

    /**
     * The handle is usually closed here, because getTile closes it after each lookup. It must be
     * non-null, so parseConf has to have opened it once.
     */
    private void openDatabase() {
        if (!this.database.isOpen()) {
            this.database = SQLiteDatabase.openDatabase(this.databasePath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            log.d("Database: " + this.database.getPageSize());
        }
    }

    /**
     * Starts the lookup with three fallbacks, so a missing tile can be replaced by an ancestor up
     * to three levels coarser; the lock covers the whole chain, retries included.
     */
    @Override
    protected byte[] getTile(int level, int column, int row) throws Exception {
        log.d("getTile failed for level = " + level + ", column = " + column + ", row = " + row);

        synchronized (lock) {
            return getTile(level, column, row, 3);
        }
    }

    private byte[] getTile(int level, int column, int row, int fallbackCount) throws Exception {
        // Convert the row to the TMS scheme used in the tile database
        int tms_row = Math.abs(((int) Math.pow(2, level)) - row - 1);
        // Example: level 2 has 4 rows, so row 0 maps to 3 and row 3 maps to 0. A row past the last
        // one is folded back by the absolute value, so row 5 gives 2.
        byte[] tileImage;
        openDatabase();
        Cursor tileCursor = this.database.rawQuery("SELECT image,type,color FROM tiles WHERE level = "
                + Integer.toString(level)
                + " AND row = "
                + Integer.toString(tms_row)
                + " AND column = "
                + Integer.toString(column), null);
        // Only the first matching row is used.
        if (tileCursor != null && tileCursor.getCount() > 0) {
            tileCursor.moveToFirst();
            // A type of tile means the image column holds encoded image bytes; any other type
            // means a solid tile painted from the hex color in the third column, with # prepended.
            // A null type or an unparseable color throws, and the exception propagates out of
            // getTile.
            if (tileCursor.getString(1).equalsIgnoreCase("tile")) {
                tileImage = tileCursor.getBlob(0);
            }
            else {
                String color = "#" + tileCursor.getString(2);
                // Solid tiles are generated at 256 by 256 pixels and encoded as PNG; the bitmap is
                // recycled once encoded because only the bytes are returned.
                Bitmap bi = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bi);
                canvas.drawColor(Color.parseColor(color));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
                tileImage = baos.toByteArray();
                Util.closeCloseable(baos);
                bi.recycle();
            }
            if (tileCursor != null) tileCursor.close();
        }
        else {
            if (tileCursor != null) tileCursor.close();
            // No row was found: the blank image array marks the tile as missing for the retry
            // check below.
            tileImage = blankImageBytes;
        }

        // Closed after every lookup, so each tile read and each retry reopens the file through
        // openDatabase.
        if (this.database != null) {
            this.database.close();
        }
        // The check compares references, so only the blankImageBytes array itself triggers a
        // retry. The retry uses the tile covering this one a level up (column and row halved),
        // never below level 0, and each retry spends one fallback.
        if (tileImage == blankImageBytes && fallbackCount > 0 && level > 0) {
            log.d("getTile failed for level = " + level + ", column = " + column + ", row = " + row
                    + ", going for a retry (" + fallbackCount + ")!");

            // Example: a miss at level 5, column 10, row 7 with count 3 retries level 4, column 5,
            // row 3 with count 2. The untransformed row is halved and converted anew at the
            // coarser level, and the coarser tile is returned unscaled in place of the missing
            // one.
            tileImage = getTile(level - 1, column / 2, row / 2, fallbackCount - 1);
        }

        return tileImage;
    }

}
