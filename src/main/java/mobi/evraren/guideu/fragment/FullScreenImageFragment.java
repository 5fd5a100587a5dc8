/*
 * Shows one image, given as a URI argument, full screen, with a progress bar that stays visible
 * until loading ends, whether it succeeds or fails. onCreateView finds both views before starting
 * the load. Subclasses can override startImageLoad or getImageLoadListener to change how the image
 * is fetched or what happens when loading finishes.
 */
package mobi.evraren.guideu.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.util.ImageHelper;

public class FullScreenImageFragment extends BaseFragment
{
    /**
     * getNewInstance stores the URI under this key, and startImageLoad reads it back.
     */
    private static String ARG_URI = "com.obvara.touristroutes.ARG_URI";

    protected ImageView imageView;
    protected ProgressBar progressBar;

    public static FullScreenImageFragment getNewInstance(String uri)
    {
        FullScreenImageFragment fragment = new FullScreenImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URI, uri);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fullscreen_image_fragment_layout, null);
        imageView = (ImageView) layout.findViewById(R.id.image);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        // Must come after both findViewById calls, because the load listener updates imageView and
        // progressBar.
        startImageLoad();
        return layout;
    }

    protected void startImageLoad()
    {
        String uri = getArguments().getString(ARG_URI);

        ImageLoader imageLoader = ImageHelper.init(getActivity());
        imageLoader.displayImage(uri, imageView, ImageHelper.getGeneralDisplayOptions(false, false, true), getImageLoadListener());
    }

    protected ImageLoadingListener getImageLoadListener()
    {
        return new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // On success the spinner is swapped for the image view.
                progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                // Failure takes the same steps as success, so a failed load still ends the spinner
                // and shows whatever the image view holds.
                progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        };
    }
}
