/*
 * Fetches all languages via getAllLanguages on a background thread; the list is cached, and a null
 * result from an error triggers a fresh load on the next start.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.Language;
import mobi.evraren.guideu.database.DatabaseHelper;

public class LanguagesLoader extends CachingAsyncTaskLoader<List<Language>> {

    public LanguagesLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected List<Language> load(DatabaseHelper db) {
        return db.getAllLanguages();
    }
}
