/*
 * Lists routes that RoutesLoader loads in the background, filters them by search text from the
 * hosting activity, and opens RouteDetailActivity for a tapped route. On first creation,
 * onCreateView starts the loader with an empty adapter and a visible progress bar. onLoadFinished
 * then stores the list in routes, gives it to the adapter and hides the bar. Once routes is set,
 * onSaveInstanceState saves it together with the list's scroll state, so a recreated fragment
 * restores both without starting the loader.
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
import mobi.evraren.guideu.activity.RouteDetailActivity;
import mobi.evraren.guideu.adapter.RoutesAdapter;
import mobi.evraren.guideu.data.NamedObject;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.SearchProvider;
import mobi.evraren.guideu.data.Searchable;
import mobi.evraren.guideu.loader.RoutesLoader;

public class RoutesFragment extends BaseFragment implements NamedObject, Searchable, AdapterView.OnItemClickListener {

    /**
     * Arguments key for the name that getName returns.
     */
    private static final String ARG_ROUTES_NAME = "com.obvara.touristroutes.ARG_ROUTES_NAME";

    /**
     * Saved-state keys, written only once routes is non-null.
     */
    private static final String STATE_LISTVIEW = "com.obvara.touristroutes.STATE_LISTVIEW";
    private static final String STATE_ROUTES = "com.obvara.touristroutes.STATE_ROUTES";

    /**
     * Stores only the display name; the routes themselves come from the loader.
     */
    public static RoutesFragment newInstance(String name) {
        RoutesFragment fragment = new RoutesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROUTES_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ID under which the routes loader is registered with the LoaderManager.
     */
    private static final int LOADER_ID_ROUTES = 45;

    private RoutesAdapter adapter;
    private RoutesLoaderCallback routesLoaderCallback;
    /**
     * Null until the first load finishes or saved state is restored. onSaveInstanceState checks it
     * to decide whether anything is saved.
     */
    private ArrayList<Route> routes;

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_fragment, null);
        listView = (ListView) view.findViewById(R.id.lvListView);

        // On recreation after the routes had arrived, routes come from saved state, the loader is
        // not started and the progress bar is hidden at once.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ROUTES)) {
            routes = (ArrayList<Route>) savedInstanceState.getSerializable(STATE_ROUTES);
            adapter = new RoutesAdapter(getSherlockActivity(), routes);
            // Restores the list's scroll position, which was saved alongside the routes.
            listView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_LISTVIEW));

            view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        } else {
            // Starts with an empty list so the ListView has an adapter while loading; setData
            // replaces it when the data arrives.
            adapter = new RoutesAdapter(getSherlockActivity(), new ArrayList<Route>());
            routesLoaderCallback = new RoutesLoaderCallback(getSherlockActivity());

            startRouteLoader();
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the load is still running, so a fragment recreated before the
        // data arrives starts the loader again.
        if (routes != null) {
            Parcelable state = listView.onSaveInstanceState();
            outState.putParcelable(STATE_LISTVIEW, state);
            outState.putSerializable(STATE_ROUTES, routes);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getSherlockActivity(), RouteDetailActivity.class);
        // The Route at the tapped adapter position is passed whole as an extra to
        // RouteDetailActivity.
        intent.putExtra(RouteDetailActivity.EXTRA_ROUTE, (Route) adapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public String getName() {
        return getArgumentsOrThrow().getString(ARG_ROUTES_NAME);
    }

    @Override
    public void setFilter(String searchFilter) {
        // onAttach registers this fragment as a search listener before onCreateView creates the
        // adapter, so filter calls that arrive in between are ignored.
        if (adapter != null) {
            adapter.getFilter().filter(searchFilter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered only when the activity is a SearchProvider; onDetach undoes this.
        if (activity instanceof SearchProvider) {
            ((SearchProvider) activity).addSearchListener(this);
        }
    }

    private void startRouteLoader() {
        log.d("Start spot loader");
        // initLoader reuses an existing loader with LOADER_ID_ROUTES rather than creating a second
        // one.
        getLoaderManager().initLoader(LOADER_ID_ROUTES, null, routesLoaderCallback);
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, while getActivity still returns the activity that was
        // registered with.
        if (getActivity() instanceof SearchProvider) {
            ((SearchProvider) getActivity()).removeSearchListener(this);
        }
        super.onDetach();
    }

    /**
     * Creates the RoutesLoader and, when the load finishes, hands its result to the fragment's
     * adapter and routes field.
     */
    private class RoutesLoaderCallback implements LoaderManager.LoaderCallbacks<List> {

        private Context context;

        private RoutesLoaderCallback(Context context) {
            this.context = context;
        }

        @Override
        public Loader<List> onCreateLoader(int id, Bundle args) {
            return new RoutesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List> loader, List data) {
            // A null result is only logged. The progress bar stays visible and routes stays null,
            // so nothing is saved later.
            if (data == null) {
                log.e("onLoadFinished(), data==null");
            } else {
                log.d("Finished loading the routes, count: " + data.size());
            }
            if (data != null) {
                // The result is cast to ArrayList<Route>, so the loader has to deliver that type.
                // The list is kept so it can be saved with the instance state.
                routes = (ArrayList<Route>) data;
                adapter.setData(routes);
                getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
        }
    }
}
