/*
 * Builds the screen for one GeneralInfo item: a header, HTML-rendered text and notification, an
 * image pager with an optional video page, and a list of tappable contact rows. The item has to
 * arrive through newInstance, because onCreateView and onImageClicked both read it back from the
 * arguments under ARG_INFO. Tapping an image opens a fullscreen gallery through onImageClicked,
 * tapping the video page opens the video URL in a browser, and tapping a contact row opens the
 * dialer with that row's number.
 */
package mobi.evraren.guideu.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.adapter.GeneralImagesPagerAdapter;
import mobi.evraren.guideu.adapter.ImagePagerAdapter;
import mobi.evraren.guideu.data.GeneralInfo;
import mobi.evraren.guideu.util.Util;

public class GeneralInfoFragment extends BaseFragment implements ImagePagerAdapter.OnImageClickedListener {

    /**
     * Bundle key where newInstance stores the serialized GeneralInfo; onCreateView and
     * onImageClicked read it back from here.
     */
    private static final String ARG_INFO = "mobi.evraren.guideu.fragment.ARG_INFO";

    /**
     * Creates the fragment with the item in its arguments, which Android keeps when it recreates
     * the fragment, so the item must be Serializable.
     */
    public static GeneralInfoFragment newInstance(GeneralInfo info) {
        GeneralInfoFragment fragment = new GeneralInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.general_info_fragment, null);
        final GeneralInfo info = (GeneralInfo) getArgumentsOrThrow().getSerializable(ARG_INFO);

        ((TextView) view.findViewById(R.id.tvHeader)).setText(info.getHeader());
        ((TextView) view.findViewById(R.id.tvText)).setText(info.getText() == null ? null : Html.fromHtml(info.getText()));
        ((TextView) view.findViewById(R.id.tvNotification)).setText(info.getNotification() == null ? null : Html
                .fromHtml(info.getNotification()));

        // Stays null when the item has no video, so the adapter gets no video click handler.
        // Otherwise the anonymous listener captures the final info and reads the URL when the page
        // is tapped.
        GeneralImagesPagerAdapter.OnVideoClickedListener videoClickedListener = null;
        if (info.hasVideo()) {
            videoClickedListener = new GeneralImagesPagerAdapter.OnVideoClickedListener() {

                @Override
                public void onVideoClicked() {
                    Util.openBrowser(getSherlockActivity(), info.getVideoUrl());
                }
            };
        }
        ViewPager pager = (ViewPager) view.findViewById(R.id.routeImage);
        pager.setAdapter(new GeneralImagesPagerAdapter(getSherlockActivity(), info.getImageUris(), this, videoClickedListener));
        // Keeps one page on each side of the current page alive in the pager.
        pager.setOffscreenPageLimit(1);

        // The indicator is shown when there is at least one page, whether an image or the video.
        // With zero images and no video, the whole image area is hidden instead.
        if (info.getImageUris().size() > 0 || info.hasVideo()) {
            CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
        } else {
            view.findViewById(R.id.flImagesHolder).setVisibility(View.GONE);
        }

        LinearLayout llContacts = (LinearLayout) view.findViewById(R.id.llContactsHolder);
        // Clears the holder first so that it contains only the rows built below.
        llContacts.removeAllViews();
        // Builds one row per contact index, from 0 up to getContactsCount() - 1, and fills each
        // row from the index-based title and number getters.
        for (int i = 0; i < info.getContactsCount(); i++) {
            View contactView = inflater.inflate(R.layout.contacts_listitem, null);

            final LinearLayout numberLinearLayout = (LinearLayout) contactView.findViewById(R.id.operative_text_container);
            TextView numberTitleTextView = (TextView) contactView.findViewById(R.id.tvHeader);
            final TextView numberTextView = (TextView) contactView.findViewById(R.id.tvText2);
            ImageView callImageView = (ImageView) contactView.findViewById(R.id.ivContactType);

            // Declared final and created fresh on each pass, so every row's click listener dials
            // its own number.
            final String number = info.getNumberForContact(i);
            numberTitleTextView.setText(info.getTitleForContact(i));
            numberTextView.setText(number);
            callImageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_directcall));

            llContacts.addView(contactView);
            contactView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.openDialer(getSherlockActivity(), number);
                }
            });

            // Posted to run after layout, because getLineCount is only meaningful once the
            // TextView has been measured. A number that wraps onto two or more lines switches its
            // container to vertical.
            numberLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    // is the text too long for a single line?
                    if (numberTextView.getLineCount() > 1) {
                        // make a vertical linear layout, so long numbers won't be cut.
                        numberLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onImageClicked(String imageUri) {
        // Reads the item from the arguments again and maps the tapped URI back to its index, so
        // the gallery opens at that image.
        GeneralInfo info = (GeneralInfo) getArgumentsOrThrow().getSerializable(ARG_INFO);
        Util.startFullscreenImageActivty(getActivity(), info.getImageUris(), info.getImageUriIndexByUri(imageUri));
    }
}
