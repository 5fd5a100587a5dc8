package mobi.evraren.guideu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.fragment.SpotDetailFragment;
import mobi.evraren.guideu.loader.SingleSpotLoader;

public class SpotDetailActivity extends BaseActivity {

    /**
     * Activity extra for transferring {@link Spot} object.
     */
    public static final String EXTRA_SPOT = "mobi.evraren.guideu.activity.EXTRA_EVENT";

    /**
     * Extra for loader identifying spot to be loaded.
     */
    private static final String LOADER_EXTRA_SPOT_ID = "mobi.evraren.guideu.activity.LOADER_EXTRA_SPOT_ID";

    /**
     * Loader ids must be unique within this activity's loader manager.
     */
    private static final int LOADER_ID_SPOT = 1;

    private static final String FRAGMENT_TAG_SPOT_DETAILS = "mobi.evraren.guideu.activity.SPOT_DETAILS_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // There are two entry paths: a Spot passed directly, or only a data URI whose spot must be
        // loaded first.
        if (getIntent().hasExtra(EXTRA_SPOT)) {
            Spot spot = (Spot) getIntent().getExtras().getSerializable(EXTRA_SPOT);
            setupSpotDetailFragment(spot);

            // otherwise the spot is identified by the intent data uri (QR code)
        } else {
            // Cleared so no stale title shows while the spot loads. setupSpotDetailFragment sets
            // the name once data arrives.
            getSupportActionBar().setTitle(null);
            Uri uri = getIntent().getData();

            // With neither the extra nor a URI, nothing is loaded and the screen stays empty.
            if (uri != null) {

                // the last path segment of the uri is the spot id
                log.d("QR spot id: " + uri.getLastPathSegment());

                Bundle args = new Bundle();
                // The last path segment must be a decimal integer, e.g. a path ending in /42 loads
                // spot 42. Anything else (or no segment) loads id -1, which no spot has, so it ends
                // as an unknown id does.
                int spotId = -1;
                try {
                    spotId = Integer.parseInt(uri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    // not a spot id: -1 stays
                }
                args.putInt(LOADER_EXTRA_SPOT_ID, spotId);
                getSupportLoaderManager().initLoader(LOADER_ID_SPOT, args, new SpotLoaderCallback());
            }
        }
    }

    /**
     * Display {@link Spot} details via {@link SpotDetailFragment}
     * 
     * @param spot
     *            spot to be displayed
     */
    private void setupSpotDetailFragment(Spot spot) {

        getSupportActionBar().setTitle(spot.getName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        SpotDetailFragment fragment = (SpotDetailFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG_SPOT_DETAILS);
        if (fragment == null) {
            // True only on the URI path, since only that path creates this loader. A spot passed
            // as an extra gives false.
            boolean showDrawer = getSupportLoaderManager().getLoader(LOADER_ID_SPOT) == null ? false : true;
            fragment = SpotDetailFragment.newInstance(spot, showDrawer);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_SPOT_DETAILS);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Without the extra, the activity was opened from a URI, so Up starts ExploreActivity
            // explicitly. The item still goes to the base class afterwards.
            if (!getIntent().hasExtra(EXTRA_SPOT)) {
                Intent intent = new Intent(SpotDetailActivity.this, ExploreActivity.class);
                startActivity(intent);
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * LoaderCallbacks for Spot.
     */
    private class SpotLoaderCallback implements LoaderManager.LoaderCallbacks<Spot> {

        @Override
        public Loader<Spot> onCreateLoader(int id, Bundle args) {
            return new SingleSpotLoader(SpotDetailActivity.this, args.getInt(LOADER_EXTRA_SPOT_ID));
        }

        @Override
        public void onLoadFinished(Loader<Spot> loader, Spot data) {
            log.d("Finished loading the spot");

            if (data == null) {
                // On a failed load, finishes and opens MainActivity so the user is not left on an
                // empty screen.
                Toast.makeText(SpotDetailActivity.this, getString(R.string.err_failed_to_load_data), Toast.LENGTH_LONG)
                        .show();
                finish();
                startActivity(new Intent(SpotDetailActivity.this, MainActivity.class));
            } else {
                setupSpotDetailFragment(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Spot> loader) {
        }
    }
}
