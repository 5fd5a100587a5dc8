/*
 * Shows a list of image URLs as ViewPager pages. Each page is a full-size, center-cropped
 * ImageView loaded through the image loader. The page view itself is returned from instantiateItem
 * as its key, which is why isViewFromObject compares by identity and destroyItem removes that same
 * view. Tapping a page reports its URL when a listener was given.
 */
package mobi.evraren.guideu.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import mobi.evraren.guideu.util.ImageHelper;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The caller's list is stored as is; getCount reads its current size, so after changing it the
     * pager must be told through notifyDataSetChanged.
     */
    protected List<String> images;
    protected Context context;
    protected OnImageClickedListener listener;

    public interface OnImageClickedListener {
        void onImageClicked(String imageUrl);
    }

    public ImagePagerAdapter(Context c, List<String> images, OnImageClickedListener listener) {
        this.images = images;
        this.context = c;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createPromoView(images.get(position));
        container.addView(view, 0);
        return view;
    }

    private ImageView createPromoView(final String imageUrl) {
        ImageView newView = new ImageView(this.context);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewPager.LayoutParams.MATCH_PARENT;
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        newView.setLayoutParams(params);
        newView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader imageLoader = ImageHelper.init(context);
        imageLoader.displayImage(imageUrl, newView, ImageHelper.getGeneralDisplayOptions(false));
        // With a null listener, pages are built with no click handler.
        if (listener != null) {
            newView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    listener.onImageClicked(imageUrl);
                }
            });
        }
        return newView;
    }
}
