/*
 * Detail screen for one News item: newInstance stores the item as a Serializable in the argument
 * bundle, and onCreateView reads it back and fills the date, image, HTML text and link, hiding the
 * image and link views when their values are null or empty.
 */
package mobi.evraren.guideu.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.News;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.util.Util;

/**
 * One news item: date, image, HTML content and a link that opens in the browser.
 */
public class NewsDetailFragment extends BaseFragment {

    private static final String ARG_NEWS = "mobi.evraren.guideu.fragment.ARG_NEWS";

    /**
     * Two-digit day, month, hours and minutes with a four-digit year; the news list uses the same
     * pattern without the time.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static NewsDetailFragment newInstance(News news) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEWS, news);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_detail_fragment, container, false);

        // Read back on every view creation, so the item survives recreation through the fragment's
        // kept arguments.
        final News news = (News) getArgumentsOrThrow().getSerializable(ARG_NEWS);

        TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvDate.setText(sdf.format(news.getDate()));

        ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
        if (!TextUtils.isEmpty(news.getImageUrl())) {
            ImageLoader imageLoader = ImageHelper.init(getSherlockActivity().getApplicationContext());
            imageLoader.displayImage(news.getImageUrl(), ivImage, ImageHelper.getGeneralDisplayOptions(false));
        } else {
            // GONE rather than INVISIBLE, so a news item without an image leaves no empty space.
            ivImage.setVisibility(View.GONE);
        }

        TextView tvText = (TextView) view.findViewById(R.id.tvText);
        // Html.fromHtml turns the markup into styled text; null or empty content shows an empty
        // field instead of being parsed.
        tvText.setText(TextUtils.isEmpty(news.getContent()) ? "" : Html.fromHtml(news.getContent()));

        TextView tvLink = (TextView) view.findViewById(R.id.tvLink);
        if (!TextUtils.isEmpty(news.getLink())) {
            tvLink.setText(news.getLink());
            tvLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the final local news, and the activity is looked up at
                    // click time.
                    Util.openBrowser(getSherlockActivity(), news.getLink());
                }
            });
        } else {
            tvLink.setVisibility(View.GONE);
        }

        return view;
    }
}
