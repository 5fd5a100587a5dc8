/*
 * Backs a filterable route list. routes is what getCount and getView show, and allRoutes is what a
 * name filter searches. The constructor and setData point both fields at the same list, and a
 * filter result then replaces routes with either a new list or allRoutes. Rows use a holder stored
 * in the view tag, and the item id is the route's own id, not its position.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.util.ImageHelper;

public class RoutesAdapter extends BaseAdapter implements Filterable {

    private List<Route> routes = new ArrayList<Route>();
    private List<Route> allRoutes = new ArrayList<Route>();
    private Context context;

    public RoutesAdapter(Context context, List<Route> routes) {
        this.routes = routes;
        this.allRoutes = routes;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem, getItemId and getView assume a non-null list.
        return routes == null ? 0 : routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return routes.get(position).getRouteId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Looks up child views only when inflating a new row. Recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.route_listitem, null);
            ViewHolder holder = new ViewHolder();
            holder.primaryTextView = (TextView)convertView.findViewById(R.id.routeName);
            holder.spotCount = (TextView)convertView.findViewById(R.id.spotCount);
            holder.distance = (TextView)convertView.findViewById(R.id.distance);
            holder.duration = (TextView)convertView.findViewById(R.id.duration);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }
        Route route = routes.get(position);

        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.primaryTextView.setText(route.getName());

        // The spot count both picks the plural form and fills its placeholder, so 1 and 5 can give
        // different wording.
        String quantityString =
        context.getResources().getQuantityString(
                R.plurals.text_route_spot_count, route.getSpotCount(), route.getSpotCount());

        holder.spotCount.setText(quantityString);

        // The length in kilometres is passed as the format argument of text_route_length.
        holder.distance.setText(context.getResources().getString(R.string.text_route_length,
                route.getLengthInKilometres()));
        holder.duration.setText(route.getDuration(context));


        // A recycled row is reset to the placeholder when the route has no image URI, so the
        // previous route's image is not kept.
        if (!TextUtils.isEmpty(route.getPrimaryImageUri())) {
            ImageLoader imageLoader = ImageHelper.init(context.getApplicationContext());
            imageLoader.displayImage(route.getPrimaryImageUri(), holder.icon, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));
        } else {
            holder.icon.setImageResource(R.drawable.ic_placeholder);
        }

        return convertView;
    }

    /**
     * Replaces both lists with the new data, so any filtered view is dropped until the filter runs
     * again.
     */
    public void setData(List<Route> data) {
        this.routes = data;
        this.allRoutes = routes;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                routes = (List<Route>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                // TextUtils.isEmpty already covers null and zero length; either case restores
                // allRoutes.
                if (TextUtils.isEmpty(constraint) || constraint.length() == 0) {

                    results.count = allRoutes.size();
                    results.values = allRoutes;
                } else {
                    List<Route> filtered = new ArrayList<Route>();
                    for (Route s : allRoutes) {
                        // Case-insensitive substring match on the route name, lowercased with the
                        // default locale.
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

    private static class ViewHolder {

        private TextView primaryTextView;
        private TextView spotCount;
        private TextView distance;
        private TextView duration;
        private ImageView icon;

    }
}
