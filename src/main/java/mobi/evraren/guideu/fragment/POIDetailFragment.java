/*
 * Shows the details of one POI from the arguments: its category icon through the image loader, a
 * formatted time, an image pager with a page indicator, the name, an HTML description with
 * clickable web links, and its contact rows. onCreateView stores the POI in a field, and
 * onImageClicked later uses that field to open the fullscreen gallery at the tapped image.
 */
package mobi.evraren.guideu.fragment;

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
import mobi.evraren.guideu.adapter.ImagePagerAdapter;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.util.Util;

public class POIDetailFragment extends BaseFragment implements ImagePagerAdapter.OnImageClickedListener {

    private static final String ARG_POI = "mobi.evraren.guideu.fragment.ARG_POI";

    /**
     * Formats the POI time as zero-padded two-digit day and month, a four-digit year, and a
     * 24-hour hour and minute.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private ViewPager pager;
    /**
     * Set in onCreateView from the arguments and read by onImageClicked when an image is tapped.
     */
    private POI poi;

    public static POIDetailFragment newInstance(POI poi) {

        POIDetailFragment fragment = new POIDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POI, poi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.poi_detail_fragment, null);

        poi = (POI) getArgumentsOrThrow().getSerializable(ARG_POI);

        TextView poiName = (TextView) view.findViewById(R.id.spotName);
        TextView poiInfo = (TextView) view.findViewById(R.id.spotInfo);
        ImageView ivCategoryIcon = (ImageView) view.findViewById(R.id.ivEventIcon);

        // The loader is obtained with the application context rather than the activity.
        final ImageLoader imageLoader = ImageHelper.init(getSherlockActivity().getApplicationContext());
        imageLoader.displayImage(poi.getIconFilename(), ivCategoryIcon, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));

        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvTime.setText(sdf.format(poi.getTimeAndDate()));

        pager = (ViewPager) view.findViewById(R.id.spotImage);
        pager.setAdapter(new ImagePagerAdapter(getSherlockActivity(), poi.getImageUris(), this));
        pager.setOffscreenPageLimit(1);

        // With no images, hides the whole image area. Otherwise it shows the indicator and binds
        // it to the pager.
        if (poi.getImageUris().size() > 0) {
            CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
        } else {
            view.findViewById(R.id.flImagesHolder).setVisibility(View.GONE);
        }

        poiName.setText(poi.getName());

        // A null or empty description leaves the info view as it comes from the layout. Otherwise
        // the HTML is rendered first, and then web URLs in the rendered text are made clickable.
        if (!TextUtils.isEmpty(poi.getDescription())) {
            poiInfo.setText(Html.fromHtml(poi.getDescription()));
            Linkify.addLinks(poiInfo, Linkify.WEB_URLS);
        }

        LinearLayout llContactsHolder = (LinearLayout) view.findViewById(R.id.llContactsHolder);
        // The contact rows for this POI are built by the Util helper into the given holder.
        Util.populateContactsHolder(getSherlockActivity(), inflater, llContactsHolder, poi);

        return view;
    }

    @Override
    public void onImageClicked(String imageUri) {
        // The tapped URI is mapped back to its index in the POI's image list, so the gallery opens
        // on that image.
        Util.startFullscreenImageActivty(getActivity(), poi.getImageUris(), poi.getImageUriIndexByUri(imageUri));
    }
}
