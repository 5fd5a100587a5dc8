/*
 * Loads GeneralInfo through a support loader and, when data arrives, shows it in a
 * GeneralInfoFragment added under a fixed tag. An inner callback class creates the loader and
 * hands results back to the activity. The tag lookup stops a fragment that is already present, for
 * example after recreation, from being added a second time.
 */
package mobi.evraren.guideu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.GeneralInfo;
import mobi.evraren.guideu.fragment.GeneralInfoFragment;
import mobi.evraren.guideu.loader.GeneralInfoLoader;

public class GeneralInfoActivity extends BaseActivity {

	/**
	 * Used for initLoader and also passed to the GeneralInfoLoader constructor.
	 */
	private static final int LOADER_ID_GENERAL_INFO = 145;
	private static final String FRAGMENT_TAG_GENERAL_INFO = "mobi.evraren.guideu.activity.FRAGMENT_TAG_GENERAL_INFO";
	
	private GeneralInfoLoaderCallback generalInfoLoaderCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		generalInfoLoaderCallback = new GeneralInfoLoaderCallback(this);
		
		setupActionBar(R.string.btn_general);
		
		startInfoLoader();
	}
	
	/**
	 * Starts a loading procedure with a loader.
	 */
	private void startInfoLoader() {
		// initLoader reuses an existing loader with this id after recreation. If that loader
		// already has data, onLoadFinished is delivered again instead of reloading.
		getSupportLoaderManager().initLoader(LOADER_ID_GENERAL_INFO, null, generalInfoLoaderCallback);
	}
	
	/**
	 * Sets up the general info fragment widgets.
	 * 
	 * @param data the data to be used for configuring the widget
	 */
	private void setupGeneralInfoFragment(GeneralInfo data) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		GeneralInfoFragment fragment = (GeneralInfoFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_GENERAL_INFO);
		// An existing fragment keeps the data it was created with; new results are ignored.
		if (fragment == null) {
			fragment = GeneralInfoFragment.newInstance(data);
			
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_GENERAL_INFO);
			// onLoadFinished can arrive after state has been saved, when a plain commit would
			// throw IllegalStateException. The cost is that this add may not survive a restore.
			fragmentTransaction.commitAllowingStateLoss();
			
		}
	}
	
	/**
	 * Loading callback class.
	 */
	private class GeneralInfoLoaderCallback implements LoaderManager.LoaderCallbacks<GeneralInfo> {
		
		private Context context;
		
		private GeneralInfoLoaderCallback(Context context) {
			this.context = context;
		}
		
		@Override
		public Loader<GeneralInfo> onCreateLoader(int id, Bundle args) {
			return new GeneralInfoLoader(context, LOADER_ID_GENERAL_INFO);
		}

		@Override
		public void onLoadFinished(Loader<GeneralInfo> loader, GeneralInfo data) {
			log.d("Finished loading the general info");
			// A null result leaves the container empty.
			if (data != null) {
				setupGeneralInfoFragment(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<GeneralInfo> loader) {}
	}
}
