/*
 * Loads all routes with getAllRoutes in the background; it takes no object id, so the base
 * objectId is -1, and the raw List is cached.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.database.DatabaseHelper;

public class RoutesLoader extends CachingAsyncTaskLoader<List> {

    public RoutesLoader(Context context) {
        super(context);
    }

    @Override
    protected List<Route> load(DatabaseHelper db) {
        return db.getAllRoutes();
    }
}
