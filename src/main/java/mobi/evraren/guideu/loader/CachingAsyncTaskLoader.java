/*
 * Base for loaders that open a DatabaseHelper on a background thread, pass it to the subclass's
 * load, and keep the last delivered result in memory. onStartLoading hands back the cached value
 * if there is one and otherwise forces a background load. deliverResult stores each result before
 * passing it on. onReset stops loading and drops the cache, and any exception from load is logged
 * and becomes a null result.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import mobi.evraren.guideu.database.DatabaseHelper;

public abstract class CachingAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    public static final String BUNDLE_KEY_OBJECTID = "mobi.evraren.guideu.loader.BUNDLE_KEY_OBJECTID";

    private T cache = null;
    protected long objectId;

    public CachingAsyncTaskLoader(Context context, long objectId) {
        super(context);
        this.objectId = objectId;
    }

    public CachingAsyncTaskLoader(Context context) {
        // -1 is the object id for loaders that aren't tied to a single record.
        this(context, -1);
    }

    public static Bundle args(long objectId) {
        Bundle args = new Bundle();

        args.putLong(BUNDLE_KEY_OBJECTID, objectId);

        return args;
    }

    @Override
    protected final void onStartLoading() {
        // A null result counts as no cache, so a load that failed or returned null runs again on
        // the next start.
        if (this.cache != null) {
            deliverResult(cache);
        } else {
            forceLoad();
        }
    }

    @Override
    public final void deliverResult(T data) {
        // Stored before delivery so that a later onStartLoading can skip the database even if no
        // new load happens.
        this.cache = data;
        super.deliverResult(data);

    }

    @Override
    protected final void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        // Cleared after stopping so the next start queries the database again.
        cache = null;
    }

    @Override
    public final T loadInBackground() {
        T data = null;
        DatabaseHelper db = null;
        try {
            db = new DatabaseHelper(getContext());
            data = load(db);
        } catch (Exception e) {
            Log.e("Error", "Failed loading an object from db", e);
        } finally {
            // Closed in finally so the helper is released even when load throws; it is null only
            // if its constructor failed.
            if (db != null)
                db.close();
        }

        return data;
    }

    protected abstract T load(DatabaseHelper db);

}
