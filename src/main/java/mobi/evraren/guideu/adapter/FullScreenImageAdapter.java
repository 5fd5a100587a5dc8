package mobi.evraren.guideu.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One full-screen image fragment per page. Pages away from the current one are destroyed, so
 * only a few large bitmaps are held at a time.
 */
public class FullScreenImageAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public FullScreenImageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
