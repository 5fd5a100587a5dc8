/*
 * Loads the routes linked to one spot by passing spotId to getRoutesForSpot. The base objectId
 * stays -1 because the id lives in its own int field, and the raw List result is cached until
 * reset.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;
import android.util.Log;

import java.util.List;

import mobi.evraren.guideu.database.DatabaseHelper;

public class RoutesForSpotLoader extends CachingAsyncTaskLoader<List> {

    private int spotId;

    public RoutesForSpotLoader(Context context, int spotId) {
        super(context);
        Log.i("HelloWorld", "RoutesDorSpotLoader, " + spotId);
        this.spotId = spotId;
    }

    @Override
    protected List load(DatabaseHelper db) {
        return db.getRoutesForSpot(spotId);
    }
}
