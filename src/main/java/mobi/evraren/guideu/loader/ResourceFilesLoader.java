/*
 * Loads the String array returned by getAllResources in the background and keeps the array cached
 * between starts until reset.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import mobi.evraren.guideu.database.DatabaseHelper;

public class ResourceFilesLoader extends CachingAsyncTaskLoader<String[]> {

    public ResourceFilesLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected String[] load(DatabaseHelper db) {
        return db.getAllResources();
    }

}
