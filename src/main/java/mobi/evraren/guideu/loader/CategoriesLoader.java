/*
 * Loads the categories of one type, POI_CATEGORY (0) or EVENT_CATEGORY (1), by passing that type
 * to getCategories and caching the list.
 */
package mobi.evraren.guideu.loader;

import android.content.Context;

import java.util.List;

import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.database.DatabaseHelper;

public class CategoriesLoader extends CachingAsyncTaskLoader<List<Category>> {
    /**
     * Fixed at construction, so loading another category type needs a new loader.
     */
    private int categoryType;
    public static final int POI_CATEGORY = 0;
    public static final int EVENT_CATEGORY = 1;
    
    public CategoriesLoader(Context context, long objectId, int categoryType) {
        super(context, objectId);
        this.categoryType = categoryType;
    }

    @Override
    protected List<Category> load(DatabaseHelper db) {
        return db.getCategories(categoryType);
    }
}
