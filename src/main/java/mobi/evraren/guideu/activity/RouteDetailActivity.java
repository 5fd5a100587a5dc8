/*
 * Shows a single route's details: onCreate takes the Route from the intent extra, sets its name as
 * the action bar title and lets setupRouteDetailFragment add a RouteDetailFragment into the
 * fragment container, tagged so it is added only once.
 */
package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.fragment.RouteDetailFragment;

/**
 * Activity for showing route details.
 */
public class RouteDetailActivity extends BaseActivity {

    /**
     * Activity extra for intent.
     */
    public static final String EXTRA_ROUTE = "mobi.evraren.guideu.activity.ARG_ROUTE";

    private static final String FRAGMENT_TAG_ROUTE = "mobi.evraren.guideu.activity.FRAGMENT_TAG_ROUTE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Callers must put a Route under this class's EXTRA_ROUTE, whose key text differs from
        // MapActivity.EXTRA_ROUTE, so the two extras are not interchangeable.
        Route route = (Route) getIntent().getExtras().getSerializable(EXTRA_ROUTE);
        getSupportActionBar().setTitle(route.getName());
        setupRouteDetailFragment(route);

    }

    /**
     * Sets up a new instance of RouteDetailFragment if no instance already exists.
     *
     * @param route route to be displayed.
     */
    private void setupRouteDetailFragment(Route route) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RouteDetailFragment fragment = (RouteDetailFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ROUTE);
        // This is null on a fresh start. After recreation the fragment manager restores the tagged
        // fragment, which is then reused rather than replaced.
        if (fragment == null) {
            fragment = RouteDetailFragment.newInstance(route);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_ROUTE);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
