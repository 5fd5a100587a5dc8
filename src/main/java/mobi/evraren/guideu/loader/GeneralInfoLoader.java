/*
 * Loads the single GeneralInfo record in the background and keeps it cached, so restarts reuse it
 * until the loader is reset.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import mobi.evraren.guideu.data.GeneralInfo;
import mobi.evraren.guideu.database.DatabaseHelper;

public class GeneralInfoLoader extends CachingAsyncTaskLoader<GeneralInfo> {
    
    public GeneralInfoLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected GeneralInfo load(DatabaseHelper db) {
        return db.getGeneralInfo();
    }
}
