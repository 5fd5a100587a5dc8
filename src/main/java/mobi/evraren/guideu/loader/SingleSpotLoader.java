/*
 * Loads one spot with getSpotById, narrowing the long id to int. Its own objectId field hides the
 * base field but is given the same value, so ids above Integer.MAX_VALUE wrap when cast.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.database.DatabaseHelper;

public class SingleSpotLoader extends CachingAsyncTaskLoader<Spot> {

    private long objectId;

    public SingleSpotLoader(Context context, long objectId) {
        super(context, objectId);
        this.objectId = objectId;
    }

    @Override
    protected Spot load(DatabaseHelper db) {
        return db.getSpotById((int) this.objectId);
    }
}
