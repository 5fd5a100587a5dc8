/*
 * Loads every event through getAllEvents on a background thread and caches the list, so a restart
 * delivers it without querying again.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.database.DatabaseHelper;

public class EventsLoader extends CachingAsyncTaskLoader<List<Event>> {

    public EventsLoader(Context context, long objectId) {
        super(context, objectId);
    }

    @Override
    protected List<Event> load(DatabaseHelper db) {
        return db.getAllEvents();
    }

}
