/*
 * Shows routes and spots as two pages of a ViewPager kept in step with action bar tabs, plus
 * search, a map shortcut and an all/must-see spinner. Swipes select the tab and tab taps move the
 * pager; each tab switch shows the map item only on routes and the spinner only on spots, and
 * closes any open search. A query goes only to the fragment on the current page, through the
 * Searchable listeners that fragments register; it is saved with the instance state and replayed
 * in onPostCreate. The spinner writes its choice to the fragment held in spotsFragment.
 */
package mobi.evraren.guideu.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.adapter.MainPagerAdapter;
import mobi.evraren.guideu.data.SearchProvider;
import mobi.evraren.guideu.data.Searchable;
import mobi.evraren.guideu.fragment.RoutesFragment;
import mobi.evraren.guideu.fragment.SpotsFragment;
import mobi.evraren.guideu.util.Util;

/**
 * An activity with tabs for routes ({@link RoutesFragment}) and spots
 * ({@link SpotsFragment}), with search and a must-see filter in the action bar.
 */
public class ExploreActivity extends BaseActivity implements
        ActionBar.TabListener, SearchProvider {

    /** Restores search string on activity recreation */
    protected static final String STATE_SEARCH_STRING = "mobi.evraren.guideu.activity.STATE_SEARCH_STRING";

    /**
     * These positions must match the order in which fragments are added in onCreate: routes first,
     * spots second.
     */
    private final static int TAB_ROUTES = 0;
    private final static int TAB_SPOTS  = 1;

    private ViewPager viewPager;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private String searchString;
    private MenuItem spinnerMenuItem;
    private MenuItem mapMenuItem;

    /**
     * Created on first registration; null is treated like an empty list when searching.
     */
    private ArrayList<Searchable> searchListeners;
    
    private SpotsFragment spotsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        setupActionBar(R.string.title_explore);
        
        // A missing key leaves searchString null; an empty saved query is kept but then skipped by
        // onPostCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(STATE_SEARCH_STRING) != null) {
                searchString = savedInstanceState
                        .getString(STATE_SEARCH_STRING);
            }
        }

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // Set up the tabs
        fragments.add(RoutesFragment.newInstance(getString(R.string.btn_routes)));
        // The reference is kept so the spinner can apply the must-see filter. A screen made again
        // keeps the restored page that the pager shows (see onAttachFragment).
        if (spotsFragment == null) spotsFragment = SpotsFragment.newInstance(getString(R.string.btn_spots));
        // The page order set here also fixes the tab order, since the tabs below are made from the
        // same adapter by index.
        fragments.add(spotsFragment);

        MainPagerAdapter sectionsPagerAdapter = new MainPagerAdapter(this,
                getSupportFragmentManager(), fragments);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager_events);
        // With only two pages, this keeps both fragments alive while either one is shown, so a
        // swipe does not destroy the other.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(sectionsPagerAdapter);
        // A swipe selects the tab, which calls onTabSelected and sets the pager to the page it
        // already shows.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different sections, select the
                // corresponding tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter.
            // Also specify this Activity object, which implements the
            // TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.addTab(actionBar.newTab()
                    .setText(sectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Replayed after onCreate, so the pager and its fragments exist before the query is
        // routed.
        if (!TextUtils.isEmpty(searchString)) {
            doSearch(searchString);
        }
    }

    public void doSearch(String searchString) {
        // Only the fragment on the visible page gets the query; the other keeps its earlier
        // filter.
        if (viewPager != null) {
            int pos = viewPager.getCurrentItem();
            if (pos == TAB_SPOTS) {
                log.d("do search in spots");
                notifySearchable(SpotsFragment.class.getCanonicalName(),
                        searchString);
            } else if (pos == TAB_ROUTES) {
                log.d("do search in routes");
                notifySearchable(RoutesFragment.class.getCanonicalName(),
                        searchString);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_explore, menu);
        log.d("On create options menu");

        // Index 0 is all spots and index 1 is must-see; the listener compares the selected text,
        // not the index.
        final ArrayList<String> values = new ArrayList<String>();
        values.add(getString(R.string.text_spots_all));
        values.add(getString(R.string.text_spots_must_see));

        spinnerMenuItem = menu.findItem(R.id.menu_spinner);
        final Spinner spinner = (Spinner) spinnerMenuItem.getActionView();
        ArrayAdapter<String> adapter;
        // Honeycomb and later use the app's spinner layouts; older versions use the Sherlock
        // layouts and also get a prompt title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter = new ArrayAdapter<String>(this,
                    R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        } else {
            adapter = new ArrayAdapter<String>(this,
                    R.layout.sherlock_spinner_item, values);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            spinner.setPrompt(getString(R.string.title_spots_filter_by));
        }
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Choosing the second entry makes the texts equal and passes true, and the first
                // entry passes false. The field is read at call time, so a fragment swapped in by
                // onAttachFragment is the one filtered.
                spotsFragment.filterByMustSee(TextUtils.equals(values.get(position),
                        getString(R.string.text_spots_must_see)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        mapMenuItem = menu.findItem(R.id.menu_map);
        // Before the pager exists both items keep their menu defaults; otherwise each follows the
        // current page.
        if (viewPager != null) {
            mapMenuItem.setVisible(viewPager.getCurrentItem() == TAB_ROUTES);
            spinnerMenuItem.setVisible(viewPager.getCurrentItem() == TAB_SPOTS);
        }

        Util.setupActionBarSearch(this, menu, searchString,
                new MenuItem.OnActionExpandListener() {
                    /*
                     * This happens after Search action view opened in ActionBar
                     */
                    @Override
                    public boolean onMenuItemActionExpand(final MenuItem item) {
                        // The spinner stays hidden while search is open, whichever page is shown.
                        spinnerMenuItem.setVisible(false);
                        return true;
                    }

                    /*
                     * This happens after Search action view closed in ActionBar
                     */
                    @Override
                    public boolean onMenuItemActionCollapse(final MenuItem item) {
                        // The spinner comes back only on the spots page, and the query is cleared
                        // in the field and in the SearchView.
                        spinnerMenuItem.setVisible(viewPager.getCurrentItem() == TAB_SPOTS);

                        ExploreActivity.this.searchView
                                .setQuery(searchString = null, false);
                        return true;
                    }
                }, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map:
                Intent intent = new Intent(this, MapActivity.class);
                startActivity(intent);
                break;
            // Returning true for search keeps BaseActivity from handling it; the action view takes
            // the input.
            case R.id.menu_search:
                break;
            default:
                // Other items, including Up, go to BaseActivity, which finishes this screen on Up.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Points spotsFragment at the fragment that is actually attached, such as one the
        // FragmentManager restores after recreation, not only the instance built in onCreate.
        if (fragment instanceof SpotsFragment) spotsFragment = (SpotsFragment) fragment;
    }

    @Override
    public void addSearchListener(Searchable fragment) {
        if (searchListeners == null) {
            searchListeners = new ArrayList<Searchable>();
        }
        // Duplicates are not checked; ArrayList.remove drops only the first matching copy.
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
        // The first listener whose exact canonical class name matches gets the filter, and the
        // search stops there.
        if (!TextUtils.isEmpty(className)) {
            for (Searchable searchable : searchListeners) {
                if (TextUtils.equals(searchable.getClass().getCanonicalName(),
                        className)) {
                    searchable.setFilter(filter);
                    return;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the menu is built; an empty query is saved as an empty string.
        if (searchView != null) {
            String search = searchView.getQuery().toString();
            outState.putString(STATE_SEARCH_STRING, search);
        }
        super.onSaveInstanceState(outState);
    }

    // ACTION BAR TAB methods below

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());

        // Menu items are null until onCreateOptionsMenu runs, and the tabs added in onCreate can
        // be selected before that.
        if (mapMenuItem != null) {
           
            mapMenuItem.setVisible(tab.getPosition() == TAB_ROUTES);
        }
        if (spinnerMenuItem != null) {
            spinnerMenuItem.setVisible(tab.getPosition() == TAB_SPOTS);
        }
        // Switching tabs closes an open search and empties its field, so the new page starts with
        // a blank search box.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
            if (searchView != null)
                searchView.setQuery(searchString = null, false);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
