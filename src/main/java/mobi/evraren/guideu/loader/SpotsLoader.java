/*
 * Loads every spot via getAllSpots on a background thread and keeps the list cached, so later
 * starts deliver it without touching the database.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.database.DatabaseHelper;

public class SpotsLoader extends CachingAsyncTaskLoader<List<Spot>> {

    public SpotsLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected List<Spot> load(DatabaseHelper db) {
        return db.getAllSpots();
    }
}
