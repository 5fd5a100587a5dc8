/*
 * Loads the spots of one route by handing routeId to getSpotsForRoute, leaving the base objectId
 * at -1 and caching the raw List result.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.database.DatabaseHelper;

public class SpotsForRoutesLoader extends CachingAsyncTaskLoader<List> {

    private int routeId;

    public SpotsForRoutesLoader(Context context,int routeId) {
        super(context);
        this.routeId = routeId;
    }

    @Override
    protected List load(DatabaseHelper db) {
        return db.getSpotsForRoute(routeId);
    }
}
