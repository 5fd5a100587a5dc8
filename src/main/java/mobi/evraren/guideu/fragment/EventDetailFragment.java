/*
 * Builds a read-only detail screen for one event that arrives as a serializable argument. The
 * screen shows the event's icon, formatted time, distance from the current location, address,
 * image pager, description and contacts. Tapping the address line opens the map for this event.
 * Tapping a pager image opens a fullscreen gallery at that image's index. The event field is set
 * in onCreateView and then read by both click handlers, so they rely on the view having been
 * created first.
 */
package mobi.evraren.guideu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.MapActivity;
import mobi.evraren.guideu.adapter.ImagePagerAdapter;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.util.LocationWatcher;
import mobi.evraren.guideu.util.Util;

public class EventDetailFragment extends BaseFragment implements ImagePagerAdapter.OnImageClickedListener
{
    private static final String ARG_EVENT = "mobi.evraren.guideu.fragment.ARG_EVENT";
    /** Holds a reference to event set during onCreateView. */
    private Event event;
    /** Holds reference to the image ViewPager. */
    private ViewPager pager;
    /** Formatting object for event's timeAndDate variable. */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static EventDetailFragment newInstance(Event event)
    {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.event_detail_fragment, null);

        event = (Event) getArgumentsOrThrow().getSerializable(ARG_EVENT);

        TextView eventName = (TextView) view.findViewById(R.id.spotName);
        TextView eventInfo = (TextView) view.findViewById(R.id.spotInfo);
        ImageView ivCategoryIcon = (ImageView) view.findViewById(R.id.ivEventIcon);
        ImageLoader imageLoader = ImageHelper.init(getSherlockActivity().getApplicationContext());
        imageLoader.displayImage(event.getIconFilename(), ivCategoryIcon, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));

        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        // The formatter prints day.month.year and 24-hour time, using the device's default time
        // zone.
        tvTime.setText(sdf.format(event.getTimeAndDate()));

        double d = Util.getDistanceToLocation(event, LocationWatcher.getInstance(getSherlockActivity()).getLocation(), getSherlockActivity());
        // Distances of 200 or more keep the fixed "over 200 km" text. Smaller values get one
        // decimal: d = 12.345 gives "(12.3 km)", with the decimal separator taken from the default
        // locale.
        String distance = getString(R.string.text_over_200_km);
        if (d < 200)
        {
            distance = String.format("(%.1f km)", d);
        }

        TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        tvDistance.setText(distance);

        TextView tvAdderss = (TextView) view.findViewById(R.id.tvAddress);
        tvAdderss.setText(event.getAddress());

        LinearLayout llAddressHolder = (LinearLayout) view.findViewById(R.id.llThirdLineHolder);
        llAddressHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getSherlockActivity(), MapActivity.class);
                // The whole event is passed as an extra and read from the field set in
                // onCreateView.
                intent.putExtra(MapActivity.EXTRA_EVENT, event);
                startActivity(intent);
            }
        });

        // Setup image ViewPager
        pager = (ViewPager) view.findViewById(R.id.spotImage);
        pager.setAdapter(new ImagePagerAdapter(getSherlockActivity(), event.getImageUris(), this));
        // Keeps one page on each side of the current page in memory.
        pager.setOffscreenPageLimit(1);

        // With no images, the whole image block is hidden instead of showing an empty pager and
        // indicator.
        if (event.getImageUris().size() > 0)
        {
            CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
        }
        else
        {
            view.findViewById(R.id.flImagesHolder).setVisibility(View.GONE);
        }

        eventName.setText(event.getName());
        // A null or empty description leaves the layout's own text in place. Otherwise the text is
        // parsed as HTML, and plain web addresses are then made clickable.
        if (!TextUtils.isEmpty(event.getDescription()))
        {
            eventInfo.setText(Html.fromHtml(event.getDescription()));
            Linkify.addLinks(eventInfo, Linkify.WEB_URLS);
        }

        LinearLayout llContactsHolder = (LinearLayout) view.findViewById(R.id.llContactsHolder);
        Util.populateContactsHolder(getSherlockActivity(), inflater, llContactsHolder, event);

        return view;
    }

    @Override
    public void onImageClicked(String imageUri)
    {
        // The fullscreen screen gets the full URI list plus the index of the tapped URI, so it can
        // open on that image.
        Util.startFullscreenImageActivty(getActivity(), event.getImageUris(), event.getImageUriIndexByUri(imageUri));
    }
}
