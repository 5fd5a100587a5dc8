/*
 * Loads all points of interest with getAllPOIs on a background thread and caches the list until
 * the loader is reset.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.database.DatabaseHelper;

public class POILoader extends CachingAsyncTaskLoader<List<POI>> {

    public POILoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected List<POI> load(DatabaseHelper db) {
        return db.getAllPOIs();
    }

}
