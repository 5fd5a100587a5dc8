/*
 * Hosts the event list fragment and sends action bar search text to it. Fragments register as
 * Searchable listeners through addSearchListener, and doSearch hands the query to the first
 * registered listener whose class is EventFragment. The query is read from the SearchView when
 * state is saved, read back in onCreate, and replayed in onPostCreate, after setupEventsFragment
 * has added or found the fragment. The categories item is hidden while search is open or a
 * restored query is pending.
 */
package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.SearchProvider;
import mobi.evraren.guideu.data.Searchable;
import mobi.evraren.guideu.fragment.EventFragment;
import mobi.evraren.guideu.util.Util;

/**
 * An activity showing the list of events ({@link EventFragment}) with
 * search in the action bar.
 */
public class EventActivity extends BaseActivity implements SearchProvider {

    private static final String FRAGMENT_TAG_EVENTS = "mobi.evraren.guideu.activity.FRAGMENT_TAG_EVENTS";
    /** Restores search string on activity recreation */
    protected static final String STATE_SEARCH_STRING = "mobi.evraren.guideu.activity.STATE_SEARCH_STRING";
    private SearchView searchView;
    private String searchString;
    
    /**
     * Created on first registration; while it is null, notifySearchable treats it like an empty
     * list.
     */
    private ArrayList<Searchable> searchListeners;
    private MenuItem categoriesMenuItem;
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupActionBar(R.string.title_events);

        // A missing key leaves searchString null; an empty saved query is stored but then skipped
        // by the isEmpty checks.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(STATE_SEARCH_STRING) != null) {
                searchString = savedInstanceState.getString(STATE_SEARCH_STRING);
            }
        }
        setupEventsFragment();
    }

    private void setupEventsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EventFragment fragment = (EventFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG_EVENTS);
        // Only adds a fragment when the FragmentManager did not restore one under this tag, so
        // recreation does not stack a second list.
        if (fragment == null) {
            fragment = EventFragment.newInstance();

            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment,
                    FRAGMENT_TAG_EVENTS);
            // Lets the add go through even after state was saved, at the cost of losing it if the
            // activity is then destroyed.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Replayed here rather than in onCreate, so the fragment added there has had the chance to
        // attach and register first.
        if (!TextUtils.isEmpty(searchString)) {
            doSearch(searchString);
        }
    }

    public void doSearch(String searchString) {
        notifySearchable(EventFragment.class.getCanonicalName(), searchString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_events, menu);
        log.d("On create options menu");
        
        categoriesMenuItem = menu.findItem(R.id.menu_categories);
        // With a pending query the categories item starts hidden, the same state the expand
        // listener sets.
        if (!TextUtils.isEmpty(searchString)) {
            categoriesMenuItem.setVisible(false);
        }
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        
        Util.setupActionBarSearch(this, menu, searchString, new MenuItem.OnActionExpandListener() {
            /*
             * This happens after Search action view opened in ActionBar
             */
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                categoriesMenuItem.setVisible(false);
                return true;
            }

            /*
             * This happens after Search action view closed in ActionBar
             */
            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Clears the field and the SearchView text in one step; false means the empty
                // query is not submitted.
                EventActivity.this.searchView.setQuery(searchString = null, false);

                categoriesMenuItem.setVisible(true);
                return true;
            }
        }, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void addSearchListener(Searchable fragment) {
        if (searchListeners == null) {
            searchListeners = new ArrayList<Searchable>();
        }
        // Duplicates are not checked, so a fragment that registers twice is stored twice, and each
        // remove drops only one copy.
        searchListeners.add(fragment);
    }

    @Override
    public void removeSearchListener(Searchable fragment) {
        if (searchListeners != null) {
            searchListeners.remove(fragment);
        }
    }

    // Passes the filter to the first listener of the given class
    private void notifySearchable(String className, String filter) {
        if (searchListeners == null || searchListeners.size() == 0)
            return;
        if (!TextUtils.isEmpty(className)) {
            for (Searchable searchable : searchListeners) {
                // Matching uses the exact canonical class name, so a subclass of EventFragment
                // does not match.
                if (TextUtils.equals(searchable.getClass().getCanonicalName(), className)) {
                    searchable.setFilter(filter);
                    return;
                }
            }
        } 
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before the menu is built searchView is null and nothing is saved; an empty query is
        // saved as an empty string.
        if (searchView != null) {
            String search = searchView.getQuery().toString();
            outState.putString(STATE_SEARCH_STRING, search);
        }
        super.onSaveInstanceState(outState);
    }

}
