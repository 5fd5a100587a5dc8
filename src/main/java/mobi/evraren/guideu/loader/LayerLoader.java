/*
 * Fetches the map layers with getMapLayers in the background; the loader is typed on a raw List,
 * so callers get it unchecked and cast elements to LayerInfo.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.LayerInfo;
import mobi.evraren.guideu.database.DatabaseHelper;

public class LayerLoader extends CachingAsyncTaskLoader<List> {

    public LayerLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected List<LayerInfo> load(DatabaseHelper db) {
        return db.getMapLayers();
    }

}
