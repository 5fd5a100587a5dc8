package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.fragment.NewsFragment;

/**
 * Activity for showing news.
 */
public class NewsActivity extends BaseActivity {

    private static final String FRAGMENT_TAG_NEWS = "mobi.evraren.guideu.activity.FRAGMENT_TAG_NEWS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView install the
        // content. The long cast selects the action bar library's overload.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupActionBar(R.string.title_news);

        setupNewsFragment();
    }

    /**
     * Setups a new instance of {@link NewsFragment} if no instance is already started. This is to prevent multiple
     * fragments from appearing in the UI.
     */
    private void setupNewsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment under this tag, so adding
        // unconditionally would stack duplicates.
        NewsFragment fragment = (NewsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_NEWS);
        if (fragment == null) {
            fragment = NewsFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_NEWS);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
