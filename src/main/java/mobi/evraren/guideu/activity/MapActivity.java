package mobi.evraren.guideu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.fragment.CategoryToggleFragment;
import mobi.evraren.guideu.fragment.MapFragment;
import mobi.evraren.guideu.loader.CategoriesLoader;

/**
 * Map activity.
 */
public class MapActivity extends BaseActivity implements CategoryToggleFragment.DialogListener {

    /**
     * Loader ids must be unique within this activity's loader manager.
     */
    private static final int LOADER_ID_CATEGORIES = 0;
    private static final String FRAGMENT_TAG_MAP = "mobi.evraren.guideu.activity.FRAGMENT_TAG_MAP";
    
    /**
     * Activity extra if want to display route
     */
    public static final String EXTRA_ROUTE = "mobi.evraren.guideu.activity.EXTRA_ROUTE";

    /**
     * Activity extra if want to display single spot   
     */
    public static final String EXTRA_SPOT = "mobi.evraren.guideu.activity.EXTRA_SPOT";

    /**
     * Activity extra if want to display single event
     */
    public static final String EXTRA_EVENT = "mobi.evraren.guideu.activity.EXTRA_EVENT";

    /**
     * Stays null until the categories loader first delivers non-null data. A later null result
     * keeps the previous list.
     */
    private ArrayList<Category> categories;
    private CategoriesLoaderCallback categoriesLoaderCallback;

    /**
     * Dialog tag for category selection
     */
    private static final String TAG_CATEGORY_SELECTION_DIALOG = "com.obvara.touristroutes.EventsActivity.TAG_CATEGORY_SELECTION_DIALOG";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupActionBar(R.string.title_map);

        setContentView(R.layout.activity_fragment);
        setHomeButtonVisibility(true, true);

        // Created before startCategoriesLoader because initLoader needs a non-null callback
        // object.
        categoriesLoaderCallback = new CategoriesLoaderCallback(this);
        startCategoriesLoader();

        // The dialog listener is set through a setter, not fragment arguments. A dialog restored
        // by the fragment manager after recreation must be given this activity again.
        final CategoryToggleFragment fra = (CategoryToggleFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_CATEGORY_SELECTION_DIALOG);

        if (fra != null) {
            fra.setCategoriesSetListener(this);
        }

        // Each extra is optional and independent, so any of route, spot and event may be null. All
        // three are passed on together.
        Route route = null;
        if (getIntent().hasExtra(EXTRA_ROUTE)) {
            route = (Route) getIntent().getExtras().getSerializable(EXTRA_ROUTE);
        }

        Spot spot = null;
        if (getIntent().hasExtra(EXTRA_SPOT)) {
            spot = (Spot) getIntent().getExtras().getSerializable(EXTRA_SPOT);
        }

        Event event = null;
        if (getIntent().hasExtra(EXTRA_EVENT)) {
            event = (Event) getIntent().getExtras().getSerializable(EXTRA_EVENT);
        }

        setupMapFragment(route, spot, event);

    }

    /**
     * Loader for fetching categories
     */
    private void startCategoriesLoader() {

        // initLoader reuses an existing loader with this id, so after a configuration change the
        // cached categories are delivered again rather than reloaded.
        getSupportLoaderManager().initLoader(LOADER_ID_CATEGORIES, null, categoriesLoaderCallback);
    }

    /**
     * Shows map fragment
     * @param route route to be shown (can be null)
     * @param spot spot to be shown (can be null)
     * @param event event to be shown (can be null)
     */
    private void setupMapFragment(Route route, Spot spot, Event event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The extras only matter when the fragment is first created. A fragment restored under
        // this tag keeps whatever it was built with.
        MapFragment fragment = (MapFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_MAP);
        if (fragment == null) {
            fragment = MapFragment.newInstance(route, spot, event);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_MAP);
            // Allowing state loss avoids an exception if state was already saved, at the cost that
            // the add may be dropped.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    
    @Override
    public void onDismissCategoryDialog() {
        log.d("onLayerSelectionDone()");
        MapFragment frag = (MapFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP);
        frag.onLayerSelectionDone();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_categories:
            startCategorySelection();
            break;
        default:
            break;
        }
        // Every item, including the categories item, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens up category toggle dialog
     */
    public void startCategorySelection() {
        // categories is still null if the loader has not delivered yet; until then the menu item
        // does nothing. The listener is attached after show, on the same instance being shown.
        if (categories == null) {
            return;
        }
        CategoryToggleFragment categoryToggleFragment = CategoryToggleFragment.newInstance(categories,
                getString(R.string.title_choose_poi_categories));
        categoryToggleFragment.show(getSupportFragmentManager(), TAG_CATEGORY_SELECTION_DIALOG);
        categoryToggleFragment.setCategoriesSetListener(this);
    }

    /**
     * Category loader callbacks
     */
    private class CategoriesLoaderCallback implements LoaderManager.LoaderCallbacks<List<Category>> {

        private Context context;

        private CategoriesLoaderCallback(Context context) {
            this.context = context;
        }

        @Override
        public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
            return new CategoriesLoader(context, 0L, CategoriesLoader.POI_CATEGORY);
        }

        @Override
        public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {

            log.d("Finished loading the categories");

            if (data != null) {
                // Assumes the loader returns an ArrayList. Any other List implementation fails
                // this cast.
                categories = (ArrayList<Category>) data;
            }

        }

        @Override
        public void onLoaderReset(Loader<List<Category>> loader) {
        }
    }

}
