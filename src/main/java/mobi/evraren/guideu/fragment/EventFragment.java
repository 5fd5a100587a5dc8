/*
 * Lists events sorted by start time, and narrows what the adapter shows by search text and by a
 * category selection dialog. Two loaders run side by side. One delivers events, which are sorted
 * and wrapped in an EventsAdapter. The other delivers categories, which the dialog can only use
 * once they have arrived. While attached, the fragment registers with a search-providing activity
 * and passes filter text on to the adapter. It also re-links itself as listener of a dialog that
 * survived recreation. Loaded events and the list's scroll state are saved to the bundle, so
 * recreation can skip reloading them.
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

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.EventDetailActivity;
import mobi.evraren.guideu.adapter.EventsAdapter;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.SearchProvider;
import mobi.evraren.guideu.data.Searchable;
import mobi.evraren.guideu.loader.CategoriesLoader;
import mobi.evraren.guideu.loader.EventsLoader;

/** This fragment is showing events. */
public class EventFragment extends BaseFragment implements Searchable, AdapterView.OnItemClickListener, CategoryToggleFragment.DialogListener
{
    private static final String STATE_LISTVIEW = "com.obvara.touristroutes.STATE_LISTVIEW";
    private static final String STATE_EVENTS = "com.obvara.touristroutes.STATE_EVENTS";
    /**
     * The two ids must differ so that the LoaderManager keeps the event and category loaders
     * apart.
     */
    private static final int LOADER_ID_EVENTS = 67;
    private static final int LOADER_ID_CATEGORIES = 68;
    /**
     * Null until the events loader delivers or saved state restores the list. onSaveInstanceState
     * saves only when this is set.
     */
    private ArrayList<Event> events;
    private ArrayList<Category> categories;
    private ListView listView;
    private CategoriesLoaderCallback categoriesLoaderCallback;
    private EventsLoaderCallback eventsLoaderCallback;
    /** Tag of the dialog for selecting visible event categories. */
    private static final String TAG_CATEGORY_SELECTION_DIALOG = "com.obvara.touristroutes.EventsActivity.TAG_CATEGORY_SELECTION_DIALOG";

    public static EventFragment newInstance()
    {
        return new EventFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.listview_fragment, null);

        listView = (ListView) view.findViewById(R.id.lvListView);


        // On recreation after the events had loaded, the list and its scroll position come from
        // the saved bundle, and the events loader is not started. The categories loader below
        // starts in both cases.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_EVENTS))
        {
            events = (ArrayList<Event>)savedInstanceState.getSerializable(STATE_EVENTS);
            listView.setAdapter(new EventsAdapter(getSherlockActivity(), events));
            listView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_LISTVIEW));
            view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }
        else
        {
            // The callback is built only on this branch, so eventsLoaderCallback stays null after
            // a restore from the bundle.
            eventsLoaderCallback = new EventsLoaderCallback(getSherlockActivity());
            startEventsLoader();
        }

        listView.setOnItemClickListener(this);

        // Needed so the host calls onOptionsItemSelected here for the categories menu item.
        setHasOptionsMenu(true);
        categoriesLoaderCallback = new CategoriesLoaderCallback(getSherlockActivity());
        startCategoriesLoader();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // After recreation the dialog is restored under its tag, but the new instance has no
        // listener. So it is looked up and re-linked here, before the user can press Done.
        CategoryToggleFragment fra = (CategoryToggleFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag(TAG_CATEGORY_SELECTION_DIALOG);

        if (fra != null)
        {
            fra.setCategoriesSetListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the events arrive, so recreation then falls back to starting the
        // loader again.
        if (events != null)
        {
            Parcelable state = listView.onSaveInstanceState();
            outState.putParcelable(STATE_LISTVIEW, state);
            outState.putSerializable(STATE_EVENTS, events);
        }
    }

    private void startEventsLoader()
    {
        // initLoader reuses an existing loader with the same id and re-delivers its last result
        // instead of starting a new load.
        getLoaderManager().initLoader(LOADER_ID_EVENTS, null, eventsLoaderCallback);
    }

    private void startCategoriesLoader()
    {
        getLoaderManager().initLoader(LOADER_ID_CATEGORIES, null, categoriesLoaderCallback);
    }

    /**
     * Interface method from Searchable.
     */
    @Override
    public void setFilter(String searchFilter)
    {
        // Until the events arrive the list has no adapter, and the filter text is dropped.
        EventsAdapter adapter = (EventsAdapter) listView.getAdapter();
        if (adapter != null)
        {
            adapter.getFilter().filter(searchFilter);
        }

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Registration is paired with removal in onDetach, so the activity stops calling into this
        // fragment once it is detached.
        if (activity instanceof SearchProvider)
        {
            ((SearchProvider) activity).addSearchListener(this);
        }
    }

    @Override
    public void onDetach()
    {
        if (getActivity() instanceof SearchProvider)
        {
            ((SearchProvider) getActivity()).removeSearchListener(this);
        }

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_categories:
                startCategorySelection();
                break;
        }

        // The categories item is not reported as handled here. The superclass result is returned
        // for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(getSherlockActivity(), EventDetailActivity.class);
        intent.putExtra(EventDetailActivity.EXTRA_EVENT, (Event) listView.getAdapter().getItem(position));
        startActivity(intent);
    }

    /**
     * Tells the adapter to re-evaluate its rows after the category dialog's Done button is
     * pressed. Before the events arrive there is no adapter yet; the one made then reads the
     * selection itself.
     */
    @Override
    public void onDismissCategoryDialog()
    {
        EventsAdapter adapter = (EventsAdapter) listView.getAdapter();
        if (adapter != null)
        {
            adapter.categoriesChanged();
        }
    }
    
    public void startCategorySelection()
    {
        // categories stays null until the categories loader has delivered data; until then the
        // menu item does nothing.
        if (categories == null)
        {
            return;
        }
        // The dialog gets the loaded category list as its argument, together with the localized
        // title.
        CategoryToggleFragment categoryToggleFragment = CategoryToggleFragment.newInstance(categories, getString(R.string.title_choose_event_categories));
        categoryToggleFragment.show(getSherlockActivity().getSupportFragmentManager(), TAG_CATEGORY_SELECTION_DIALOG);
        // The listener is attached right after show(), which commits the dialog transaction
        // asynchronously, so it is in place before Done can be pressed.
        categoryToggleFragment.setCategoriesSetListener(this);
    }

    private class EventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Event>>
    {
        private Context context;

        private EventsLoaderCallback(Context context)
        {
            super();
            this.context = context;
        }

        @Override
        public Loader<List<Event>> onCreateLoader(int id, Bundle args)
        {
            return new EventsLoader(context, 67L);
        }

        @Override
        public void onLoadFinished(Loader<List<Event>> loader, List<Event> data)
        {
            log.d("Finished loading the events, count: " + (data == null ? "null" : data.size()));

            if (data != null)
            {
                // The cast keeps the same list object, so the in-place sort below also reorders
                // the list the loader delivered. The cast requires the loader to return an
                // ArrayList.
                events = (ArrayList<Event>) data;

                Collections.sort(events, new Comparator<Event>()
                {
                    @Override
                    public int compare(Event lhs, Event rhs)
                    {
                        // Ascending by start time, earliest event first.
                        return lhs.getTimeAndDate().compareTo(rhs.getTimeAndDate());
                    }
                });

                // A fresh adapter is built on each delivery, wrapping the sorted list.
                listView.setAdapter(new EventsAdapter(getSherlockActivity(), events));
                // getView() must still return the fragment's view when the loader delivers,
                // because the progress bar is looked up through it.
                getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Event>> loader)
        {
        }
    }

    private class CategoriesLoaderCallback implements LoaderManager.LoaderCallbacks<List<Category>>
    {
        private Context context;

        private CategoriesLoaderCallback(Context context)
        {
            super();
            this.context = context;
        }

        @Override
        public Loader<List<Category>> onCreateLoader(int id, Bundle args)
        {
            return new CategoriesLoader(context, 68L, 1);
        }

        @Override
        public void onLoadFinished(Loader<List<Category>> loader, List<Category> data)
        {
            log.d("Finished loading the categories, count: " + (data == null ? "null" : data.size()));

            if (data != null)
            {
                // Nothing else happens on arrival. The list only reaches a dialog the next time
                // startCategorySelection runs.
                categories = (ArrayList<Category>) data;
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Category>> loader)
        {
        }
    }
}
