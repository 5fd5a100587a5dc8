/*
 * Shows one Route from the arguments: spot count with plural wording, length, duration, start and
 * end spot names, HTML info, and an image pager. Tapping the start button opens MapActivity for
 * that route. The route is read back from ARG_ROUTE both when the view is built and when an image
 * is tapped, and the same Route is handed to MapActivity under its EXTRA_ROUTE key.
 */
package mobi.evraren.guideu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.MapActivity;
import mobi.evraren.guideu.adapter.ImagePagerAdapter;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.util.Util;

public class RouteDetailFragment extends BaseFragment implements ImagePagerAdapter.OnImageClickedListener {

    /**
     * Bundle key where the serialized Route is stored and read back.
     */
    public static final String ARG_ROUTE = "mobi.evraren.guideu.fragment.ARG_ROUTE";

    public static RouteDetailFragment newInstance(Route route) {
        RouteDetailFragment fragment = new RouteDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ROUTE, route);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_detail_fragment, null);
        final Route route = (Route) getArgumentsOrThrow().getSerializable(ARG_ROUTE);

        TextView routeSpotCount = (TextView) view.findViewById(R.id.routeSpotCount);
        TextView routeLengthDistance = (TextView) view.findViewById(R.id.routeLengthDistance);
        TextView routeDuration = (TextView) view.findViewById(R.id.routeDuration);
        TextView routeStartSpot = (TextView) view.findViewById(R.id.routeStartSpot);
        TextView routeEndSpot = (TextView) view.findViewById(R.id.routeEndSpot);
        TextView routeInfo = (TextView) view.findViewById(R.id.routeInfo);

        // The count is passed twice: first to pick the plural form under the locale's quantity
        // rules, then as the format argument. For example, 5 selects the plural form and
        // substitutes 5 into it.
        routeSpotCount.setText(getResources().getQuantityString(R.plurals.text_route_spot_count, route.getSpotCount(),
                route.getSpotCount()));
        // The kilometre value from the Route is substituted into the text_route_length format
        // string.
        routeLengthDistance.setText(getResources().getString(R.string.text_route_length, route.getLengthInKilometres()));
        // The duration text is built by the Route itself, using the activity context.
        routeDuration.setText(route.getDuration(getSherlockActivity()));
        routeStartSpot.setText(route.getStartSpotName());
        routeEndSpot.setText(route.getEndSpotName());
        routeInfo.setText(Html.fromHtml(route.getInfo()));

        // These views and the two spot containers below are set to VISIBLE here, whatever state
        // the layout gives them.
        routeSpotCount.setVisibility(View.VISIBLE);
        routeLengthDistance.setVisibility(View.VISIBLE);
        routeDuration.setVisibility(View.VISIBLE);

        view.findViewById(R.id.routeStartSpotContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.routeEndSpotContainer).setVisibility(View.VISIBLE);

        ViewPager pager = (ViewPager) view.findViewById(R.id.routeImage);
        pager.setAdapter(new ImagePagerAdapter(getSherlockActivity(), route.getImageUris(), this));
        pager.setOffscreenPageLimit(1);

        // With no images, hides the whole image area. Otherwise it shows the indicator and binds
        // it to the pager.
        if (route.getImageUris().size() > 0) {
            CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
        } else {
            view.findViewById(R.id.flImagesHolder).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btnStartJourney).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the whole route captured from the arguments as an extra, which
                // MapActivity reads under EXTRA_ROUTE.
                Intent i = new Intent(getActivity(), MapActivity.class);
                i.putExtra(MapActivity.EXTRA_ROUTE, route);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onImageClicked(String imageUri) {
        // Reads the route from the arguments again and maps the tapped URI to its index, so the
        // gallery opens at that image.
        Route route = (Route) getArgumentsOrThrow().getSerializable(ARG_ROUTE);
        Util.startFullscreenImageActivty(getActivity(), route.getImageUris(), route.getImageUriIndexByUri(imageUri));
    }
}
