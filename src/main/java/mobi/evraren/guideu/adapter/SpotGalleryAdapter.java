/*
 * Feeds a Gallery with one bubble view per spot. Each bubble shows the spot's image or a
 * placeholder, a 1-based order number and the name. When the inflated bubble is a MapSpotBubble,
 * its type is set from its position, so the first and last bubbles are marked apart from the
 * middle ones. Views are recycled through a holder kept in the view tag.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.widget.MapSpotBubble;

public class SpotGalleryAdapter extends BaseAdapter {

    private final Context context;
    private final List<Spot> items;

    public SpotGalleryAdapter(Context context, List<Spot> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the spot's object id as the item id, so the id follows the spot rather than its
        // position.
        return items.get(position).getObjectId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Spot spot = items.get(position);

        SpotBubbleHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.spot_bubble, null);
            holder = new SpotBubbleHolder();
            holder.spotImage = (ImageView) convertView.findViewById(R.id.spotImage);
            holder.spotOrderNumber = (TextView) convertView.findViewById(R.id.spotOrderNumber);
            holder.spotName = (TextView) convertView.findViewById(R.id.spotName);
            convertView.setTag(holder);
            // A fixed size from the bubble width and height dimensions is set once, when the view
            // is first inflated.
            convertView.setLayoutParams(new Gallery.LayoutParams(context.getResources()
                    .getDimensionPixelSize(R.dimen.map_bubble_w), context.getResources()
                    .getDimensionPixelSize(R.dimen.map_bubble_h)));
        } else {
            holder = (SpotBubbleHolder) convertView.getTag();
        }

        // The type is set again on every bind because a recycled bubble can move to another
        // position. With three spots, positions 0, 1 and 2 get FIRST, MIDDLE and LAST. With one
        // spot, position 0 gets FIRST, since that check comes first.
        if (convertView instanceof MapSpotBubble) {
            MapSpotBubble.Type bubbleType = MapSpotBubble.Type.MIDDLE;
            if (position == 0) {
                bubbleType = MapSpotBubble.Type.FIRST;
            } else if (position == getCount() - 1) {
                bubbleType = MapSpotBubble.Type.LAST;
            }
            ((MapSpotBubble) convertView).setType(bubbleType);
        }

        // The placeholder branch also clears an image left on a recycled view.
        if (!TextUtils.isEmpty(spot.getPrimaryImageUri())) {
            ImageLoader imageLoader = ImageHelper.init(context);
            imageLoader.displayImage(spot.getPrimaryImageUri(), holder.spotImage,
                    ImageHelper.getGeneralDisplayOptions(false, false));
        } else {
            holder.spotImage.setImageResource(R.drawable.ic_placeholder);
        }

        // Position 0 is shown as "1.".
        holder.spotOrderNumber.setText((position + 1) + ".");
        holder.spotName.setText(spot.getName());

        return convertView;
    }

    private static class SpotBubbleHolder {

        ImageView spotImage;
        TextView spotOrderNumber;
        TextView spotName;
    }
}
