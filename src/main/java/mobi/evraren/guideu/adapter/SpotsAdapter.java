/*
 * Feeds an Android list with spots grouped under first-letter headers, narrowed by a
 * case-insensitive name search or a must-see switch. Every data change goes through addSections,
 * which turns a spot list into the flat items list of SeparatorView headers and SpotView rows. All
 * position-based methods index into that items list. allSpots keeps the full sorted input, while
 * currentFilter carries the search text from the filter into getView for highlighting. Only
 * getSections fills the fast-scroll section list, so it must run before getPositionForSection.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Spot;

public class SpotsAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    private List<Spot> allSpots = new ArrayList<Spot>();
    private List<Item> items = new ArrayList<Item>();
    /**
     * Header objects in display order. The other section methods look them up here by reference,
     * so the list is stale after items changes until getSections runs again.
     */
    List<Item> sections = new ArrayList<Item>();

    private Context context;
    private boolean filterByMustSee;
    private CharSequence currentFilter;

    public SpotsAdapter(Context context, List<Spot> spots) {
        //Sort
        Collections.sort(spots);
        allSpots = spots;
        //Create list of items with sections
        items = addSections(spots);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        Item item = items.get(position);
        // Spot rows yield the Spot and header rows the SeparatorView, so callers must check the
        // kind before casting.
        return item.getType() == Item.TYPE_SPOT ? ((SpotView) item).spot : item;
    }

    public void setData(List<Spot> data){
        Collections.sort(data);

        allSpots = data;
        items = addSections(data);
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the type values 0 and 1. ListView needs every type below this count, so it
        // recycles header views only into header rows.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked; because areAllItemsEnabled returns false, ListView asks
        // here for each row.
        return items.get(position).getType() == Item.TYPE_SPOT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return items.get(position).getView(convertView, parent, context,currentFilter);
    }

    public void setFilterByMustSee(boolean filterByMustSee) {
        this.filterByMustSee = filterByMustSee;
        // Rebuilds from allSpots, so a narrowed search result is replaced by all spots passing the
        // switch, while currentFilter still drives highlighting.
        items = addSections(allSpots);
        notifyDataSetChanged();
    }

    private List<Item> addSections(List<Spot> spots) {
        List<Item> itemList = new ArrayList<Item>();
        List<Character> sectionsCreated = new ArrayList<Character>();

        for (Spot r : spots) {
            if (filterByMustSee && !r.isMustSee()){
                continue;
            }
            if (!TextUtils.isEmpty(r.getName())) {

                // Letters are case sensitive, so "a" and "A" get separate headers. Sorted names
                // "Arch", "Bay", "Bridge" give A, Arch, B, Bay, Bridge.
                char character = r.getName().charAt(0);
                // A letter gets a header only the first time it appears, so a later spot with that
                // letter sits under whatever header precedes it.
                if (!sectionsCreated.contains(character)) {
                    sectionsCreated.add(character);
                    itemList.add(new SeparatorView(String.valueOf(character)));
                }

            }
            // A spot with an empty or null name gets no header and sits under the previous one.
            itemList.add(new SpotView(r));

        }
        return itemList;
    }

    @Override
    public void notifyDataSetChanged() {


        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, and search results still pass the must-see switch inside
                // addSections.
                items = addSections((List<Spot>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Stored before the empty check, so clearing the search also clears highlighting.
                currentFilter = constraint;
                if (constraint == null || constraint.length() == 0) {
                    //no filter done, display all
                    results.count = allSpots.size();
                    results.values = allSpots;
                } else {
                    List<Spot> filtered = new ArrayList<Spot>();
                    //filter for a spot, case insensitive
                    for (Spot spot : allSpots) {
                        // Lowercases both sides, so the query "Cast" matches "Old castle".
                        if (spot.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filtered.add(spot);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                }

                return results;
            }
        };
    }

    @Override
    public int getPositionForSection(int section) {
        // Throws if getSections has not filled sections or if section is out of range.
        Item section2 = sections.get(section);
        int index=0;
        //find index for this object
        for (int i = 0; i < items.size();i++){
            Item item = items.get(i);
            // Uses reference comparison; a header missing from items leaves the position at 0.
            if ( item == section2){
                index = i ;
                break;
            }
        }
        return index;
    }

    @Override
    public int getSectionForPosition(int position_of_spot) {
        //walk back from the position to the nearest header that is a known section
        for (int i = position_of_spot; i >= 0; i--){
            //check if we are in header or not;
            if (items.get(i).getType() == Item.TYPE_SEPARATOR){

                //if item is a header, we need to reverse where it is to find the index ob this header
                for(int j = 0 ;j < sections.size();j++){
                    // Headers absent from sections are skipped and the walk continues upward; with
                    // no match the method returns 0.
                    if ( sections.get(j) == items.get(i) ){
                        return j;
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        //let's create the sections from our data. We use this to list
        sections.clear();
        for (Item item : items){
            if ( item.getType() == Item.TYPE_SEPARATOR ){
                sections.add(item);
            }

        }
        // The fast scroller displays these objects through toString, which SeparatorView returns
        // as its letter.
        return sections.toArray();
    }

    private interface Item {
        int TYPE_SEPARATOR = 0;
        int TYPE_SPOT = 1;


        View getView(View convertView, ViewGroup parent, Context context,CharSequence currentFilter);

        long getId();

        int getType();
    }

    /**
     * Shared by both row kinds; label is found by a different id in each layout.
     */
    private static class ViewHolder {

        private TextView label;
    }

    private static class SpotView implements Item {

        private Spot spot;

        private SpotView(Spot spot) {
            this.spot = spot;
        }

        @Override
        public View getView(View convertView, ViewGroup parent, Context context,CharSequence currentFilter) {
            // A recycled convertView comes from a spot row, since getItemViewType keeps the two
            // kinds apart. Its tag is therefore a ViewHolder holding the spot label.
            if (convertView == null) {

                convertView = View.inflate(context, R.layout.spot_listitem, null);
                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.primaryText);
                convertView.setTag(holder);

            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(spot.getName());

            if(currentFilter != null && currentFilter.length() > 0){
                String name = spot.getName().toLowerCase();
                String filterChars = currentFilter.toString().toLowerCase();
                int index = 0;
                while (true) {
                    index = name.indexOf(filterChars, index);
                    if (index == -1) {
                        break;
                    }
                    ssb.setSpan(new ForegroundColorSpan(0xFF0072A2), index, index + filterChars.length(), 0);
                    // Steps forward one character, not the match length, so overlapping matches
                    // are coloured too: "aaa" with query "aa" colours 0-2 and 1-3.
                    index++;
                }
            }

            ((ViewHolder) convertView.getTag()).label.setText(ssb);

            return convertView;
        }

        @Override
        public long getId() {
            return spot.getObjectId();
        }

        @Override
        public int getType() {
            return TYPE_SPOT;
        }


    }

    private static class SeparatorView implements Item {

        private String title;

        private SeparatorView(String title) {
            this.title = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent, Context context,CharSequence currentFilter) {
            if (convertView == null) {

                convertView = View.inflate(context, R.layout.list_section, null);
                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(holder);

            }

            ((ViewHolder) convertView.getTag()).label.setText(title);

            return convertView;
        }

        @Override
        public long getId() {
            return -1L;
        }

        @Override
        public int getType() {
            return TYPE_SEPARATOR;
        }

        @Override
        public String toString() {
            return title;
        }

    }
}
