/*
 * Shows the details of one POI: onCreate reads it from the EXTRA_POI extra, titles the action bar
 * with its name and passes it to setupPOIDetailFragment. That method adds a POIDetailFragment to
 * the container only when none with its tag exists, so a fragment restored after recreation is
 * kept and no duplicate is stacked.
 */
package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.fragment.POIDetailFragment;

/**
 * Activity for displaying POI details.
 */
public class POIDetailActivity extends BaseActivity {

    /**
     * Activity extra for transferring {@link mobi.evraren.guideu.data.POI} object.
     */
    public static final String EXTRA_POI = "mobi.evraren.guideu.activity.EXTRA_POI";

    private static final String FRAGMENT_TAG_POI_DETAILS = "mobi.evraren.guideu.activity.FRAGMENT_TAG_POI_DETAILS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout provides layout_fragment_container, the view the detail fragment is added
        // into.
        setContentView(R.layout.activity_fragment);

        POI poi = (POI) getIntent().getExtras().getSerializable(EXTRA_POI);
        getSupportActionBar().setTitle(poi.getName());
        setupPOIDetailFragment(poi);

    }

    /**
     * Sets up a {@link POIDetailFragment} for given {@link POI}
     *
     * @param poi POI to be displayed
     */
    public void setupPOIDetailFragment(POI poi) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        POIDetailFragment fragment = (POIDetailFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_POI_DETAILS);
        if (fragment == null) {
            fragment = POIDetailFragment.newInstance(poi);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_POI_DETAILS);
            // This commits even if the activity state is already saved, and in that case the
            // addition is not part of the saved state.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
