/*
 * Lists spots in a ListView and opens the map for a tapped spot. On first creation a loader fills
 * the adapter; after recreation the list and scroll position come back from the saved bundle
 * instead. While attached to an activity that is a SearchProvider, the fragment registers as a
 * search listener and passes filter text and the must-see flag to the adapter. The spots field
 * links loading and saving: it is set only once data arrives, and state is saved only when it is
 * set.
 */
package mobi.evraren.guideu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.MapActivity;
import mobi.evraren.guideu.adapter.SpotsAdapter;
import mobi.evraren.guideu.data.NamedObject;
import mobi.evraren.guideu.data.SearchProvider;
import mobi.evraren.guideu.data.Searchable;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.loader.SpotsLoader;

public class SpotsFragment extends BaseFragment implements NamedObject, Searchable, AdapterView.OnItemClickListener {

	private static final String ARG_NAME = "com.obvara.touristroutes.ARG_NAME";
	private static final String STATE_SPOTS = "com.obvara.touristroutes.STATE_SPOTS";
	private static final String STATE_LISTVIEW = "com.obvara.touristroutes.STATE_LISTVIEW";

	private static final int LOADER_ID_SPOTS = 2;

	private SpotsLoaderCallback spotsLoaderCallback;
	private SpotsAdapter adapter;
	private ListView listView;
	/**
	 * Null until the loader delivers or a saved bundle restores it. A state saved before loading
	 * finished therefore holds no list, and the next creation starts the loader again.
	 */
	private ArrayList<Spot> spots;

	public static SpotsFragment newInstance(String name) {
		SpotsFragment fragment = new SpotsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_fragment, null);
		listView = (ListView) view.findViewById(R.id.lvListView);

		// A bundle saved after the spots had loaded supplies the list and scroll position, so no
		// loader is started and the spinner is hidden.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SPOTS)) {
			// The bundle holds the ArrayList that onSaveInstanceState stored.
			spots = (ArrayList<Spot>) savedInstanceState.getSerializable(STATE_SPOTS);
			adapter = new SpotsAdapter(getSherlockActivity(), spots);
			listView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_LISTVIEW));
			view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		} else {
			// The adapter starts empty and is filled in onLoadFinished.
			adapter = new SpotsAdapter(getSherlockActivity(), new ArrayList<Spot>());

			// The callback exists only on this branch, since a restored list needs no loader.
			spotsLoaderCallback = new SpotsLoaderCallback(getSherlockActivity());
			startSpotLoader();
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (spots != null) {
			Parcelable state = listView.onSaveInstanceState();
			outState.putParcelable(STATE_LISTVIEW, state);
			outState.putSerializable(STATE_SPOTS, spots);
		}
	}

	@Override
	public String getName() {
		return getArgumentsOrThrow().getString(ARG_NAME);
	}

	@Override
	public void setFilter(String searchFilter) {
		// Search listeners are registered in onAttach, before onCreateView builds the adapter, so
		// filter calls arriving earlier are dropped.
		if (adapter != null) {
			adapter.getFilter().filter(searchFilter);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered here and removed in onDetach, so the activity refers to this fragment only
		// while it is attached.
		if (activity instanceof SearchProvider) {
			((SearchProvider) activity).addSearchListener(this);
		}
	}

	@Override
	public void onDetach() {
		if (getActivity() instanceof SearchProvider) {
			((SearchProvider) getActivity()).removeSearchListener(this);
		}
		super.onDetach();
	}

	private void startSpotLoader() {
		log.d("Start spot loader");
		// initLoader reuses an existing loader with this id and its data; it calls onCreateLoader
		// only when none exists.
		getLoaderManager().initLoader(LOADER_ID_SPOTS, null, spotsLoaderCallback);
	}

	private class SpotsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Spot>> {

		private Context context;

		private SpotsLoaderCallback(Context context) {
			this.context = context;
		}

		@Override
		public Loader<List<Spot>> onCreateLoader(int id, Bundle args) {
			return new SpotsLoader(context, 2L);
		}

		@Override
		public void onLoadFinished(Loader<List<Spot>> loader, List<Spot> data) {
			log.d("Finished loading the spots");
			if (data != null) {
				// The cast requires the loader to return an ArrayList, since both the field and
				// the saved bundle use that type.
				spots = (ArrayList<Spot>) data;
				adapter.setData(spots);
				// A null result leaves the spinner showing and the list empty.
				getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Spot>> loader) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getSherlockActivity(), MapActivity.class);
		// The spot is read from the adapter rather than from spots, so it matches the row as the
		// adapter currently shows it.
		intent.putExtra(MapActivity.EXTRA_SPOT, (Spot) adapter.getItem(position));
		startActivity(intent);
	}

	public void filterByMustSee(boolean filter) {
		// Called before the view exists, this does nothing.
		if (adapter != null) {
			adapter.setFilterByMustSee(filter);
		}
	}
}
