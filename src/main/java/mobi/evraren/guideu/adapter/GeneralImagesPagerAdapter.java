/*
 * Adds an optional video page in front of the image pages of ImagePagerAdapter. When a video
 * listener is given, page 0 is a video tile and every image page index is shifted down by one
 * before the parent builds it. Without a listener it acts the same as the parent. Removal and view
 * matching are inherited, and they work because the video page is also added to the container and
 * returned as its own key.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import mobi.evraren.guideu.R;

public class GeneralImagesPagerAdapter extends ImagePagerAdapter {

    private OnVideoClickedListener videoListener;

    public interface OnVideoClickedListener {
        void onVideoClicked();
    }

    public GeneralImagesPagerAdapter(Context context, List<String> images,
            ImagePagerAdapter.OnImageClickedListener listener, OnVideoClickedListener videoListener) {
        super(context, images, listener);
        this.videoListener = videoListener;
    }

    @Override
    public int getCount() {
        // With a video listener, three images give four pages; without one, three.
        return videoListener != null ? images.size()+1 : images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // with a video listener, position 0 is the video
        if(videoListener != null && position == 0){
            View view = createVideoView();
            container.addView(view, 0);
            return view;
        } else {
            // Subtracts one so that pager page 1 maps to images index 0 when the video page is
            // present.
            return videoListener != null ? super.instantiateItem(container, position - 1) : super.instantiateItem(container, position);
        }
    }

    /**
     * Builds a full-page RelativeLayout with a center-cropped background and a centered play icon.
     * A click anywhere on the page calls videoListener, which is non-null here because this method
     * is reached only when a listener exists.
     */
    private View createVideoView() {
        RelativeLayout newView = new RelativeLayout(context);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewPager.LayoutParams.MATCH_PARENT;
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        newView.setLayoutParams(params);
        ImageView backgroundView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_video_bg));
        newView.addView(backgroundView);
        ImageView playIcon = new ImageView(context);
        RelativeLayout.LayoutParams playIconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        playIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playIcon.setLayoutParams(playIconParams);
        playIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        playIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_video_play));
        newView.addView(playIcon);
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                videoListener.onVideoClicked();
            }
        });
        return newView;
    }
}
