/*
 * Turns a list of events into ListView rows that mix date headers with event rows. allEvents keeps
 * every event given to the constructor. events is the displayed list, holding separator Strings
 * and Event objects in display order. Name filtering picks from allEvents in the background.
 * publishResults then passes that pick through the date and category filter, which rebuilds events
 * and adds a header before each run of events on a new calendar day. Each row's view type, layout
 * and clickability come from the class of its element in events.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.util.LocationWatcher;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

public class EventsAdapter extends BaseAdapter implements Filterable {

    public static final int VIEW_TYPE_EVENT = 0;
    public static final int VIEW_TYPE_SEPARATOR = 1;
    public static final int MAX_VIEW_TYPES = 2;

    protected Context context;
    /**
     * Source list for filtering and for categoriesChanged; it is a copy of the constructor list,
     * so later changes to the caller's list are not seen.
     */
    protected List<Event> allEvents = new ArrayList<Event>();
    /**
     * Holds String headers and Event rows; getItemViewType, isEnabled and getView tell them apart
     * with instanceof.
     */
    protected List<Object> events = new ArrayList<Object>();
    /**
     * Day of the most recent header; it is read only after at least one header exists, because of
     * the size check that comes before it.
     */
    private Date lastDate;

    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final SimpleDateFormat separatorDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private ImageLoader imageLoader;

    public EventsAdapter(Context context, List<Event> events) {
        this.imageLoader = ImageHelper.init(context.getApplicationContext());
        this.context = context;
        this.allEvents.addAll(events);
        this.filterEventsByCategory(allEvents);
    }

    /**
     * Rebuilds events from the given list in its given order without sorting, so one header covers
     * only consecutive events that share a day. An unsorted input can repeat a day's header.
     */
    private void filterEventsByCategory(List<Event> events) {

        this.events.clear();
        Date now = new Date();

        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            Calendar c = Calendar.getInstance();
            c.setTime(e.getDate());

            // Keeps an event whose time is now or later, or which falls on today even if its hour
            // has passed, and whose category is selected in shared preferences. At 15:00, an event
            // today at 10:00 is kept through the today check, while one at 10:00 yesterday is
            // dropped.
            if ((!now.after(e.getDate()) || Util.isTodaysDate(c))
                    && SharedPrefsHelper.isCategorySelected(context, e.getCategoryId())) {

                // show a separator if it's first ever or there's a new date
                if (this.events.size() == 0 || !areSameDate(e.getDate(), lastDate)) {
                    lastDate = e.getDate();
                    // The prefix stays empty unless the day is today or tomorrow; the format then
                    // gives a header that begins with a space.
                    String dateText = "";
                    if (Util.isTodaysDate(c)) {
                        dateText = context.getString(R.string.text_today);
                    }
                    if (Util.isTomorrowsDate(c)) {
                        dateText = context.getString(R.string.text_tomorrow);
                    }
                    // Header text is the prefix and the day in dd.MM.yyyy, for example the
                    // localized "today" string followed by the formatted day.
                    String separator = separatorDateFormat.format(e.getTimeAndDate());
                    this.events.add(String.format("%s %s", dateText, separator));
                }

                // show event
                this.events.add(e);
            }
        }
    }

    /**
     * Compares day of month, month and year through the deprecated Date getters in the default
     * time zone, so two times on the same day match whatever their hours.
     */
    @SuppressWarnings("deprecation")
    private boolean areSameDate(Date d1, Date d2) {
        return d1.getDate() == d2.getDate() && d1.getMonth() == d2.getMonth()
                && d1.getYear() == d2.getYear();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the UI thread; results.values is either allEvents itself or a new list
                // built in performFiltering.
                EventsAdapter.this.events.clear();
                filterEventsByCategory((List<Event>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                // An empty or null query hands back allEvents itself, and the category and date
                // pass then runs over all events.
                if (constraint == null || constraint.length() == 0) {

                    results.count = allEvents.size();
                    results.values = allEvents;
                } else {
                    List<Event> filtered = new ArrayList<Event>();
                    for (Event s : allEvents) {
                        // Case-insensitive substring match on the event name, using the default
                        // locale for lowercasing.
                        if (s.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filtered.add(s);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                }
                return results;
            }
        };
    }


    public int getCount() {
        return events.size();
    }

    public Object getItem(int position) {
        return events.get(position);
    }

    public long getItemId(int position) {
        // The id is the row position, so it changes whenever filtering adds or drops rows or
        // headers.
        return position;
    }

    public static class ViewHolder {
        /**
         * Set on every bind, so code that holds the row's tag can read which event the row shows.
         */
        public long eventId;
        ImageView imvEventIcon;
        TextView tvPlace;
        TextView tvEvent;
        TextView tvTime;
        TextView tvDistance;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;
        // getViewTypeCount returns two, so ListView only hands back a convertView that was built
        // for the same type, and its tag or TextView cast matches.
        switch (getItemViewType(position)) {

            case VIEW_TYPE_EVENT: {
                if (v == null) {
                    viewHolder = new ViewHolder();
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_list_event, null);
                    viewHolder.imvEventIcon = ((ImageView) v.findViewById(R.id.imvEventIcon));
                    viewHolder.tvPlace = ((TextView) v.findViewById(R.id.tvPlace));
                    viewHolder.tvEvent = ((TextView) v.findViewById(R.id.tvEvent));
                    viewHolder.tvTime = ((TextView) v.findViewById(R.id.tvTime));
                    viewHolder.tvDistance = ((TextView) v.findViewById(R.id.tvDistance));
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder)v.getTag();
                }

                // The cast holds because getItemViewType returned VIEW_TYPE_EVENT only for Event
                // elements.
                Event event = (Event) events.get(position);
                imageLoader.displayImage(event.getIconFilename(), viewHolder.imvEventIcon, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));

                viewHolder.eventId = event.getObjectId();
                updateLocation(viewHolder, event);
                viewHolder.tvEvent.setText(event.getName());
                viewHolder.tvTime.setText(this.sdf.format(event.getTimeAndDate()));
                break;
            }
            case VIEW_TYPE_SEPARATOR:
                if (v == null) {
                    v = View.inflate(this.context, R.layout.event_list_separator, null);
                }
                ((TextView) v).setText((String) events.get(position));
                break;

            default:
                break;
        }

        return v;
    }

    /**
     * Rebuilds from allEvents, so any active name filter is dropped. Call it after category
     * selections in shared preferences change.
     */
    public void categoriesChanged() {
        this.filterEventsByCategory(allEvents);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return events.get(position) instanceof Event;
    }

    @Override
    public int getItemViewType(int position) {
        return events.get(position) instanceof Event ? VIEW_TYPE_EVENT : VIEW_TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    /**
     * Hides the place line when the address is empty. Shows the distance only when the location
     * watcher has a location. Below 200 it prints one decimal, so 12.345 gives "(12.3 km)", with
     * the decimal separator taken from the default locale. Larger values show the fixed over-200
     * text.
     */
    public void updateLocation(ViewHolder viewHolder, Event event) {

        if (!TextUtils.isEmpty(event.getAddress())) {
            viewHolder.tvPlace.setVisibility(View.VISIBLE);
            viewHolder.tvPlace.setText(event.getAddress());
        } else {
            viewHolder.tvPlace.setVisibility(View.GONE);
        }

        if (LocationWatcher.getInstance(context).getLocation() != null) {
            double distance = Util.getDistanceToLocation(event, LocationWatcher.getInstance(context).getLocation(), context);
            if (distance < 200) {
                viewHolder.tvDistance.setText(String.format("(%.1f km)", distance));
            } else {
                viewHolder.tvDistance.setText(context.getString(R.string.text_over_200_km));
            }
            viewHolder.tvDistance.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvDistance.setVisibility(View.GONE);
        }

    }
}
